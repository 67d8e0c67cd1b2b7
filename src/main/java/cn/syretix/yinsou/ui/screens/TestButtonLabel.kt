/*
 * Draws the test button's contents: while testing is true, a small spinner and a gap come before
 * the label.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TestButtonLabel(
    testing: MutableState<Boolean>
) {
    // Reading testing.value during composition makes this label recompose whenever the flag
    // changes.
    if (testing.value) {
        // A 16 dp size with a 2 dp stroke keeps the spinner small enough to sit beside the text.
        CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (testing.value) "测试中…" else "测试并保存")
}

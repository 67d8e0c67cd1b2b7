# Shared helpers for the stand-in servers (stubs/musicdl, stubs/netease) used by the app's tests/runs here.
import hashlib
import ssl
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler

# MPEG-1 Layer III, 128 kbps, 44100 Hz, joint stereo, no CRC.  Byte 3 is 0x90,
# or 0x92 when the frame carries the padding byte.  Each frame holds 1152 samples.
_BITRATE, _RATE, _SAMPLES = 128000, 44100, 1152


def silent_mp3(seconds, cap=3.0):
    """Valid MP3 frames whose side info and main data are all zero, i.e. silence."""
    seconds = max(0.1, min(float(seconds or 0), cap))
    frames = int(seconds * _RATE / _SAMPLES + 0.999)
    out = bytearray()
    for i in range(frames):
        # Frame i is 418 bytes when the running byte count needs the padding byte, else 417.
        size = (144 * _BITRATE * (i + 1)) // _RATE - (144 * _BITRATE * i) // _RATE
        padded = size != 144 * _BITRATE // _RATE
        out += bytes([0xFF, 0xFB, 0x92 if padded else 0x90, 0x44]) + bytes(size - 4)
    return bytes(out)


def solid_png(name, size=64):
    """A size x size PNG in one colour derived from name."""
    rgb = hashlib.md5(name.encode("utf-8")).digest()[:3]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    raw = (b"\x00" + rgb * size) * size
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw))
            + chunk(b"IEND", b""))


def keyword_match(keyword, title, artist, album):
    """Title, artist or album contains the keyword, or title+artist contains every word of it."""
    kw = (keyword or "").strip().lower()
    if not kw:
        return False
    title, artist, album = (s.lower() for s in (title, artist, album))
    if kw in title or kw in artist or kw in album:
        return True
    both = title + " " + artist
    return all(w in both for w in kw.split())


class Handler(BaseHTTPRequestHandler):
    """Quiet request logging and one send() for both stand-ins; `name` prefixes the log lines."""
    name = "standin"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s: %s\n" % (self.name, fmt % args))

    def send(self, status, body, ctype, extra=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            try:
                self.wfile.write(body)
            except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
                pass

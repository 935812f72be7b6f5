"""Writers for the game's resource containers (the layouts the game's readers parse).

pack(entries): the container of ResourceManager: a little-endian 32-bit entry count n, n
little-endian 32-bit end offsets counted from the first byte after them, then the entries back to
back, each one header byte (skipped by the reader) followed by its data.
"""
import struct


def pack(entries, header=0):
    out = bytearray(struct.pack('<i', len(entries)))
    end = 0
    for e in entries:
        end += 1 + len(e)
        out += struct.pack('<i', end)
    for e in entries:
        out.append(header)
        out += e
    return bytes(out)


def s16(*v):
    return b''.join(struct.pack('<h', x) for x in v)


def u16(*v):
    return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def s32(*v):
    return b''.join(struct.pack('<i', x) for x in v)


def u8(*v):
    return bytes(x & 0xFF for x in v)


# big-endian values, for the game's own stream reader (levels, blocks)
def be16(*v):
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)


def be32(*v):
    return b''.join(struct.pack('>I', x & 0xFFFFFFFF) for x in v)


def rgb(c):
    return bytes(((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF))

#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources in their plainest working form:
blank or one-colour sprite frames, placeholder texts (each string is its own id), empty screen
layouts and scripts, no sounds, and the race data of race_data.py. Run from anywhere:
    python3 tools/make_resources.py
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from packs import pack, s16, u16, s32, u8  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

TRANSPARENT = 0x0000


def argb1555(rgb):
    """Opaque ARGB1555 from 0xRRGGBB."""
    return 0x8000 | ((rgb >> 19) & 31) << 10 | ((rgb >> 11) & 31) << 5 | (rgb >> 3) & 31


def sprite(w, h, frames=1, anims=1, records=1, palettes=(TRANSPARENT,), blank_frames=()):
    """A sprite in the layout BitmapFont.load parses: one w x h module of one colour per palette,
    frames that each place that module at (0, 0) (frames listed in blank_frames place nothing),
    and anims animations of records records each (record j shows frame j, time 1)."""
    d = bytearray(b'\0\0') + s32(0x01000000) + u16(1) + u8(w, h)
    d += u16(1) + u8(0, 0, 0, 0)                     # one part: module 0 at (0, 0)
    d += u16(frames)
    for f in range(frames):
        d += u8(0 if f in blank_frames else 1, 0) + u16(0)
    d += bytes(4 * frames)
    d += u16(anims * records)
    for a in range(anims):
        for j in range(records):
            d += u8(min(j, frames - 1), 1, 0, 0, 0)
    d += u16(anims)
    for a in range(anims):
        d += u8(records, 0) + u16(a * records)
    d += u16(0x5515) + u8(len(palettes), 1) + u16(*palettes)
    d += u16(0x64F0)
    n = w * h
    run = bytearray(b'\xff' * (n // 256))
    if n % 256:
        run.append(n % 256 - 1)
    d += u16(len(run)) + run
    return bytes(d)


# sprites that must be seen: the car bodies and the menu cursor and HUD pieces get a colour
COLOURED = {7: 0xF8D000, 10: 0xF8F8F8, 35: 0xF8D000, 183: 0xF8F8F8}


def sprites_pack(extra):
    entries = []
    for i in range(237):
        w, h, colour = 16, 16, COLOURED.get(i)
        if i in extra:
            w, h, colour = extra[i]
        palettes = (argb1555(colour) if colour is not None else TRANSPARENT,) * 3
        entries.append(sprite(w, h, frames=64, anims=16, records=16, palettes=palettes))
    return pack(entries)


FONT_COLOURS = (0xF8F8F8, 0xF8D000, 0x909090, 0xF84040, 0x40F840)


def font_sprite(w, h):
    # frame 0 a block, frame 1 nothing; animation 0: record 0 shows frame 0, record 1 frame 1
    return sprite(w, h, frames=2, anims=1, records=2,
                  palettes=tuple(argb1555(c) for c in FONT_COLOURS), blank_frames=(1,))


def font_data(w, h):
    # metrics (tracking, line gap, line height, space advance), then charIndex for 0..255:
    # every character is animation 0 record 0 (the block), the space record 1
    return s32(1, 2, h, w) + s32(*[1 if c == 32 else 0 for c in range(256)])


def fonts_pack():
    sizes = {0: (5, 7), 1: (6, 8), 2: (5, 7), 3: (5, 7), 4: (6, 8)}
    entries = [font_sprite(*sizes[i]) for i in range(5)]
    entries += [font_data(*sizes[0]), font_data(*sizes[1]), font_data(*sizes[2]), b'', font_data(*sizes[4])]
    return pack(entries)


def record(kind, x, y, *fields, visible=1):
    """One layout record: type, 0, x, y, then fields 4.. (field 4 = 1: visible)."""
    fields = (visible,) + fields + (0,) * (12 - len(fields))
    return s16(kind, 0, x, y) + u8(len(fields)) + s16(*fields)


def text(x, y, font_colour, string_id, align=17):
    """A text record: a box 200 x 16 at (x, y), font << 4 | colour, string id, anchor bits."""
    return record(6, x, y, 200, 16, font_colour, string_id, align)


def background():
    """An opaque dark blue rectangle over the whole screen, drawn first every frame."""
    return record(2, 0, 0, 240, 320, 255, 0, 0, 64, 1)


# the texts of the main menu's six entries (layout 13 rows 16..21; their codes are fontHeights)
MENU_ENTRIES = (93, 94, 97, 99, 101, 102)


def layouts_pack():
    # 36 screens of 64 records each. Row 0 is the divider between the part drawn once into the
    # back buffer (nothing) and the part drawn every frame; records of type 0 draw nothing.
    screens = []
    for s in range(36):
        rows = [record(1, 0, 0), background()] + [record(0, 120, 40)] * 62
        if s == 13:
            for i, sid in enumerate(MENU_ENTRIES):
                rows[16 + i] = text(20, 90 + 24 * i, 65, sid)
        if s == 0:
            rows[7] = record(0, 0, 40, 220, 240)  # the credits' area: top, wrap width, height
        if s == 9:
            # the help pages of state 21: the counter (screen text 0) and the page text, whose
            # string id drawElement sets on the hidden row 4
            rows[4] = record(6, 20, 90, 200, 160, 17, 357, 17, visible=0)
            rows[5] = record(12, 20, 60, 200, 16, 17, 0, 17)
        if s == 11:
            # the help pages' counter and page text (screen texts 0 and 1), shown only there
            rows[5] = record(12, 20, 60, 200, 16, 17, 0, 17, visible=0)
            rows[7] = record(12, 20, 90, 200, 160, 17, 1, 17, visible=0)
        screens.append(b''.join(rows))
    return pack(screens)


def scripts_pack():
    # 9 animation-script blobs: the unread first byte, then layers 0..7 with no tracks
    return pack([bytes(9)] * 9)


SPECIAL_TEXT = {83: ',', 80: ':'}


def text_pack():
    parts = []
    for part, count in ((0, 1024), (1, 128), (2, 256)):
        texts = []
        for i in range(count):
            sid = part << 10 | i
            texts.append(SPECIAL_TEXT.get(sid, str(sid)).encode('utf-8'))
        table = bytearray(u16(len(texts)))
        off = 0
        table += u16(0)
        for t in texts:
            off += len(t)
            table += u16(off)
        parts.append(bytes(table) + b''.join(texts))
    return pack(parts)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        '0': pack([]),
        '1': pack([]),
        '2': text_pack(),
        '3': fonts_pack(),
        '4': layouts_pack(),
        '5': scripts_pack(),
        '7': pack([]),
    }
    extra = {}
    try:
        import race_data
        files.update(race_data.files())
        extra = race_data.SPRITES
    except ImportError:
        files['12'] = pack([bytes(2)] * 45)
        files['13'] = pack([])
    files['8'] = sprites_pack(extra)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()

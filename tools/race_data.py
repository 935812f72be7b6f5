"""The race data files in their plainest working form, for make_resources.py:

/11 level_pack()        one short track (a closed loop with two gentle curves and a start)
/6  blocks_pack()       the one scenery block the track's cells place (a roadside post)
/12 anim_tables_pack()  the per-stage event tables that loadSpriteTables reads (ids 0..18)
/13 car_records_pack()  one tuning record per car of GameScreen.itemTable

/11 and /6 are read by the game's own stream reader (big-endian, GameScreen.loadLevel and
loadBlocks); /12 and /13 by ResourceManager after seekEntry (little-endian: W = readShort u16,
N = readInt s32). Each function returns the bytes of one file in the pack container of packs.py.
SPRITES gives make_resources.py the size and colour of the sprites the race draws.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from packs import pack, u16, s16, s32, u8, be16, be32, rgb  # noqa: E402

# ---------------------------------------------------------------------------------------------
# /11 level

SEGMENTS = 64       # columns: segments of 1024 track units (16 m) around the loop
CELLS = 2           # columns2: scenery cells per segment (left and right verge)
LANE_WIDTH = 240    # half the road width in track units; the road edges are at -240 and 240
WALL = 80           # slopeB: the barrier this far beyond either edge
LANES = 3           # bank levels: the road is marked in three lanes

# Heading change per segment in degrees (loadLevel folds the byte to -128..127 and turns it into
# an angle), per track. Both are closed loops: track 0 is a rounded square (four straights of six
# segments and four 90-degree bends of ten segments at 9 degrees each), track 1 an oval (two
# straights of fourteen segments and two 180-degree bends of eighteen segments at 10 degrees).
# Segment 0, the start line, lies on a straight.
CURVES = ({}, {})
for bend in range(4):
    for s in range(6 + 16 * bend, 16 + 16 * bend):
        CURVES[0][s] = 9
for s in list(range(12, 30)) + list(range(44, 62)):
    CURVES[1][s] = 10

POST_EVERY = 4      # a roadside post on every fourth segment, on both verges


def b(*v):
    return u8(*v)


def level(curves):
    d = bytearray()
    # 1. colours and the road's dimensions
    d += rgb(0x2E8B2E) + rgb(0x3CA03C)          # colours 9, 10: the verges, alternating
    d += rgb(0)                                 # skipped
    d += rgb(0x606060) + rgb(0x686868)          # colours 11, 12: the road, alternating
    d += rgb(0xF0F0F0) + rgb(0xC00000) + rgb(0x80B0F0)  # colours 13..15
    d += be16(120)                              # time limit (read, not kept)
    d += rgb(0)                                 # skipped
    d += be16(0, 0, 0)                          # colorTable 6..8
    d += be16(LANE_WIDTH, WALL)
    d += b(LANES << 4)                          # high nibble: bank levels
    d += rgb(0) + rgb(0)                        # skipped
    d += rgb(0x80B0F0) + rgb(0xF0F0F0)          # colours 16, 17
    d += b(0)                                   # colorTable[18]: the level resetLevel sets
    d += be16(0)                                # penalty (mode 11 only)
    d += be16(0)                                # unused
    d += b(0)                                   # no 4-byte extras
    d += b(0, 0, 0)                             # skipped
    d += b(50, 50)                              # difficultyPercent, timerStart (resetLevel sets them again)
    # 2. blocks, markers, objects, sounds
    d += be16(1)                                # one block: the post
    d += be16(0)                                # no markers
    d += b(0)                                   # no objects
    d += be16(0)                                # no sounds
    # 3. the grid
    d += be16(SEGMENTS) + b(CELLS) + b(0)
    d += b(0, 0, 0, 0)                          # four flags
    d += b(0) + be16(0) + b(0)                  # skipped
    d += b(30, 25, 20)                          # three stage times in s
    d += b(0)                                   # no palette ranges
    # 4. per segment: curve, lane offset/flags
    for s in range(SEGMENTS):
        c = curves.get(s, 0)
        d += be16(c & 0xFF)                     # readChar, folded to signed 8 bits
        d += be16(0)                            # lane offset 0 (flat), flags 0
    d += be16(0, 0, 0, 0, 0)
    d += b(*([0] * SEGMENTS))                   # flags
    d += be16(0)                                # no collider shorts
    d += be16(0)                                # no forks
    d += be16(0)                                # no merges
    d += b(*([0] * (2 * SEGMENTS)))             # gridD, cellHeights
    d += be16(SEGMENTS) + b(*([0] * SEGMENTS))  # cell tags
    d += b(*([0] * (2 * SEGMENTS)))             # explosion pairs
    # 5. cells, segment by segment
    for s in range(SEGMENTS):
        for c in range(CELLS):
            if s % POST_EVERY == 0:
                # kind 3 (drawn whatever the mode), block 0, placed 40 units off the road edge
                cell = 3 << 28 | 0
                x = -(LANE_WIDTH + 40) if c == 0 else LANE_WIDTH + 40
                d += be32(cell) + be16(x & 0xFFFF) + be16(0) + b(0)
            else:
                d += be32(0)
    # 6. layers, modes, shapes, triggers, exit road, sky, routes, waypoints
    d += b(*([0] * SEGMENTS))
    d += b(*([0] * SEGMENTS))
    d += b(0)                                   # no shapes
    d += be16(0)                                # no triggers
    d += b(0)                                   # qualityLevel: the sky layer drawPerson draws
    d += b(0)                                   # skipped
    d += be16(0)                                # bgTop: sky scroll
    d += be16(0)                                # no routes
    d += be16(0)                                # no waypoints
    return bytes(d)


def level_pack():
    # one level per stage; the stages alternate between the two tracks
    return pack([level(CURVES[s % len(CURVES)]) for s in range(STAGES)])


# ---------------------------------------------------------------------------------------------
# /6 blocks

def post_block():
    """A roadside post: a white rectangle 20 units wide and 80 high, halfway along its segment,
    drawn as two flat triangles (type 2 quads without the texture flag draw their first three
    corners)."""
    def triangle(*corners):
        # type 2: three corners (x, weight along the segment 0..1024, height), the cell-type
        # filter (0: every cell), then the flags (0: plain colour, no lateral offset)
        return b(2) + be16(*[v for c in corners for v in c]) + be16(0) + be16(0)
    d = bytearray()
    d += b(0)                                   # no animations
    d += b(0)                                   # no frame groups
    d += be16(3)                                # three entries
    d += b(0) + b(0xE0, 0xE0, 0xE0)             # type 0: the colour of what follows
    d += triangle((-10, 512, 0), (10, 512, 0), (10, 512, 80))
    d += triangle((-10, 512, 0), (10, 512, 80), (-10, 512, 80))
    d += b(0)                                   # no face groups
    return bytes(d)


def blocks_pack():
    body = post_block()
    return pack([be16(len(body)) + body])


# ---------------------------------------------------------------------------------------------
# /12 stage event tables

# Stages: the 19 ids of GameScreen.rowValues, each with a level in /11 (quick race draws one of
# them at random).
STAGES = 19
VARIANTS = 5                # events per stage: the career's five races of a series
LAP_TIME = (2500, 2800)     # part 0's value per stage: the shortest lap, in tens of ms
EVENT_TEXTS = 360           # [51] title and [52] text of event v: 360 + v and 370 + v


def w(*v):
    return u16(*v)


def event(mode, title, text):
    d = bytearray()
    d += b(mode)                                # [0] the event's mode (1 = race for a place)
    d += s32(0, 0, 0)                           # [1..3]
    d += s32(*([0] * 11))                       # [39..49]
    d += b(0, 0) + s16(0, 0) + b(0, 0)          # [4] [5] [6] [7] [8] [9]
    # [10..15] [53] [16..30] [54] [31..33], then [31..33] again (the values kept)
    d += s16(30000, 27000, 24000)            # [10..12] time thresholds in ms
    d += s16(1, 2, 3)                           # [13..15]
    d += s16(3)                                 # [53]
    d += s16(1, 2, 3)                           # [16..18]
    d += s16(1, 2, 3)                           # [19..21]
    d += s16(*([0] * 6))                        # [22..27]
    d += s16(1, 2, 3)                           # [28..30]
    d += s16(3)                                 # [54]
    d += s16(0, 0, 0)                           # [31..33] first copy, dropped
    d += s16(60, 0, 0)                          # [31..33]
    d += b(0, 0) + w(0) + b(0, 0, 0)            # [34] [35] [36] [37] [38] [55]
    d += b(*([0] * 7))                          # header bytes
    d += s16(0, title, text, 0, 0, 0, 0, 0)     # header shorts; [50] [51] [52]
    d += b(0)                                   # no events
    d += b(0)                                   # no links
    d += b(0)                                   # no skipped records
    d += b(0)                                   # no sounds
    d += b(0)                                   # no extras
    return bytes(d)


def stage_entry(stage):
    d = bytearray()
    d += b(1)                                   # one part: part 0 holds the lap time
    d += w(0, 0, 0) + b(0) + s32(LAP_TIME[stage % len(LAP_TIME)]) + b(0, 0, 0, 0, 0)
    d += b(VARIANTS)
    for v in range(VARIANTS):
        d += event(1, EVENT_TEXTS + v, EVENT_TEXTS + 10 + v)
    return bytes(d)


def anim_tables_pack():
    # entries 0..18: the ids of GameScreen.rowValues
    return pack([stage_entry(s) for s in range(STAGES)])


# ---------------------------------------------------------------------------------------------
# /13 car records

def car_record(speeds, times, accel, grip, weight):
    d = bytearray()
    d += b(1)                                   # engine: V8
    d += u16(0)                                 # column 1
    d += u16(300)                               # power
    d += b(len(speeds)) + u16(*speeds)          # speed curve (km/h)
    d += b(len(times)) + u16(*times)            # ratio curve (ms from a standing start)
    d += u16(accel)                             # acceleration
    d += u16(0)                                 # column 4
    d += b(grip)
    d += u16(weight)
    d += b(0, 0)
    d += b(*([5] * 11))                         # attributes
    d += b(30)                                  # read, replaced by 300
    return bytes(d)


CARS = [
    car_record((60, 120, 170, 200), (2000, 5000, 9000, 14000), 5, 150, 1500),
    car_record((65, 130, 185, 220), (1900, 4800, 8800, 13500), 6, 160, 1400),
    car_record((70, 140, 200, 240), (1800, 4500, 8500, 13000), 7, 170, 1300),
]


# itemTable column 2 of each car: its key, the /13 entry of its record. Key 27 is the car a new
# profile starts with (resetProgress looks it up); the entries below the first key stay empty.
CAR_KEYS = (27, 25, 26)


def car_records_pack():
    entries = [b''] * (max(CAR_KEYS) + 1)
    for key, rec in zip(CAR_KEYS, CARS):
        entries[key] = rec
    return pack(entries)


# ---------------------------------------------------------------------------------------------

# Sprites of "/8" that the race draws, for make_resources.py: id -> (width, height, colour).
# The car bodies (itemTable column 5) are drawn on the road scaled by the strip width (240 = the
# road's full width), and their frame 0 width sets the cars' hit box; the garage pictures
# (column 3) take the bodies' palettes.
SPRITES = {
    46: (96, 48, 0xC00000), 47: (64, 40, 0xC00000),
    48: (96, 48, 0x0040C0), 49: (64, 40, 0x0040C0),
    50: (96, 48, 0xE0C000), 51: (64, 40, 0xE0C000),
}


def files():
    return {
        '11': level_pack(),
        '6': blocks_pack(),
        '12': anim_tables_pack(),
        '13': car_records_pack(),
    }


def outline(track, points=16, size=40):
    """The track's ground plan for GameScreen.frameLayouts (the rotating preview): points
    {x, y, height} every SEGMENTS / points segments, scaled into -size..size."""
    import math
    x = y = h = 0.0
    path = []
    for s in range(SEGMENTS):
        if s % (SEGMENTS // points) == 0:
            path.append((x, y))
        h += math.radians(CURVES[track].get(s, 0))
        x += math.sin(h)
        y += math.cos(h)
    cx = (max(p[0] for p in path) + min(p[0] for p in path)) / 2
    cy = (max(p[1] for p in path) + min(p[1] for p in path)) / 2
    span = max(max(abs(p[0] - cx), abs(p[1] - cy)) for p in path)
    return [[round((p[0] - cx) * size / span), round((p[1] - cy) * size / span), 0] for p in path]

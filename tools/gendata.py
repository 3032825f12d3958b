#!/usr/bin/env python3
"""Writes the game's data archives in their plainest working form.

Usage: python3 tools/gendata.py OUTDIR

Every archive the game opens at the jar root (/d1, /d2, /s, /s1-/s7, /s6a-/s6d, /l0a, /l0a1,
/l0a2, /l0b, /l0c, /t0-/t9) is written into OUTDIR. The art is blank (filled boxes), the text is
short placeholders and the nine levels are one small room each. The formats follow the readers:
archives SoundBank.2 Lib_Open/Lib_GetData; sheets and fonts SpriteFont.load; string tables
SoundBank.10 loadPageData/getString; maps SoundBank.9 loadLevel and SoundBank.8 readFrame and
loadTileData; objects SoundBank.9 loadObjects; scripts SoundBank.9 jumpScript/runScript.
All integers are little-endian. The output is the same on every run.
"""
import os
import struct
import sys


def u8(*v):
    return bytes(x & 0xFF for x in v)


def le16(*v):
    return b"".join(struct.pack("<H", x & 0xFFFF) for x in v)


def archive(entries):
    """u16 N, N x u32 offsets (from the end of the table), then the entries; entry i = off[i]..off[i+1]."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return le16(len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


# ---------------------------------------------------------------- sheets (SpriteFont.load)

# ARGB4444 colours. Every palette has 4 colours, index 0 transparent, and pixels only use 1-3, so
# a module built after release() from the shared scratch buffer still holds valid indices.
CLEAR = 0x0000
GREY, WHITE = 0xFAAA, 0xFEEE
BLUE, CYAN = 0xF36F, 0xF3CF
RED, ORANGE = 0xFE33, 0xFF93
YELLOW, GREEN = 0xFFD2, 0xF3C3
BROWN, STONE, DARK = 0xF963, 0xF777, 0xF444


def sheet(modules, frames, palettes, nanims=1, alen=1, motion=None):
    """modules: (w, h, colour index); frames: (parts [(module, dx, dy)], rect (x, y, w, h)).
    Animation i plays frames i .. i+alen-1 (mod frame count), one tick each, standing still; the
    animations share one run of animation frames. motion: {animation: [(dx, dy), ...]} gives an
    animation its own run, one frame per offset (see HERO_MOTION)."""
    out = bytes(6) + le16(len(modules)) + b"".join(u8(w, h) for w, h, _ in modules)
    parts, groups, rects = [], b"", b""
    for fparts, rect in frames:
        groups += u8(len(fparts), 0) + le16(len(parts))
        rects += struct.pack("<bbBB", *rect)
        parts += fparts
    out += le16(len(parts)) + b"".join(struct.pack("<BbbB", m, dx, dy, 0) for m, dx, dy in parts)
    out += le16(len(frames)) + groups + rects
    runs = [u8(j % len(frames), 1, 0, 0, 0) for j in range(nanims + alen - 1)]
    anims = [(alen, i) for i in range(nanims)]
    for a, steps in sorted((motion or {}).items()):
        anims[a] = (len(steps), len(runs))
        runs += [u8(0, 1, dx, dy, 0) for dx, dy in steps]
    out += le16(len(runs)) + b"".join(runs)
    out += le16(nanims) + b"".join(u8(n, 0) + le16(start) for n, start in anims)
    out += le16(0x4444) + u8(len(palettes), len(palettes[0]))
    out += b"".join(le16(*p) for p in palettes)
    out += le16(0x5602)  # raw, one byte per pixel
    return out + b"".join(le16(w * h) + bytes([c]) * (w * h) for w, h, c in modules)


def box_sheet(colour, alt, motion=None, h=16):
    """Any sprite sheet: one 16xh box, 128 frames showing it centred above the origin (the
    most drawn directly is bannerImage frame 112), 256 animations of 8 frames (the highest
    animation asked for is 228)."""
    frame = ([(0, -8, -h)], (-8, -h, 16, h))
    return sheet([(16, h, 1)], [frame] * 128, [[CLEAR, colour, colour, colour],
                                                [CLEAR, alt, alt, alt]], nanims=256, alen=8,
                 motion=motion)


def walk(n, dx, dy=0):
    """n frames whose offsets grow by (dx, dy) per frame. Actor.move() places the actor at the
    anchor plus the current frame's offset, and the anchor takes the last offset when the
    animation restarts or changes, so a loop of walk(8, 2) moves 16 px, 2 px a tick."""
    return [(dx * (i + 1), dy * (i + 1)) for i in range(n)]


# Animations that carry motion (pixels; dx is mirrored when the actor faces left); all others
# stand still. Hero (Actor typeId 18954): 4 run start (state 5), 6 run (state 6), 48 run stop,
# 30 crouched step (state 8), 20 climb from the ladder top onto the ledge beside it (one tile
# across, three up; see LEDGE), 83 in the air: updateMotion moves the hero itself, and with a
# single frame tick() clears the deltas on the wrap instead of taking that step back.
# Enemy (19211): 2 patrol walk, 44 dash at the player.
HERO_MOTION = {4: walk(8, 2), 6: walk(8, 4), 48: walk(4, 2), 30: walk(8, 2),
               20: walk(8, 2, -6), 83: [(0, 0)]}
ENEMY_MOTION = {2: walk(8, 2), 44: walk(8, 3)}


# The hero is 32 px tall: enemy shots fly 25 px above the shooter's feet (Actor.updateAi, the
# type-7 actor), so a 16 px hero would never be hit.
HERO_HEIGHT = 32


def slot_sheet(slot):
    if slot in (63, 64):
        return box_sheet(BLUE, CYAN, HERO_MOTION, HERO_HEIGHT)      # player
    if slot in (67, 68, 69):
        return box_sheet(RED, ORANGE, ENEMY_MOTION)     # enemies
    if slot in (4, 8, 16, 62):
        return box_sheet(YELLOW, GREEN)   # pickups
    return box_sheet(GREY, WHITE)


# Font: frame 0 holds the glyphs; part 0 is also the metrics (dx 1 = letter spacing, dy 0 =
# baseline). Glyph 1 (every printable char, see CHARMAP) is a plain 5x7 box.
FONT = sheet([(5, 7, 1)], [([(0, 1, 0), (0, 0, 0)], (0, 0, 5, 7))],
             [[CLEAR, GREY, GREY, GREY], [CLEAR, YELLOW, YELLOW, YELLOW]])
CHARMAP = bytes(1 if c > 32 else 0 for c in range(256))

# Tile sheet: frame = tile id. 0 empty, 1 ground, 2 wall, 3 exit marker, 4 ladder (a post).
GROUND, WALL, EXIT, LADDER = 1, 2, 3, 4
TILES = sheet([(16, 16, 1), (16, 16, 2), (16, 16, 3), (6, 16, 1)],
              [([], (0, 0, 16, 16))] + [([(m, 0, 0)], (0, 0, 16, 16)) for m in range(3)] +
              [([(3, 5, 0)], (0, 0, 16, 16))],
              [[CLEAR, BROWN, STONE, GREEN], [CLEAR, DARK, STONE, GREEN]])
# Tile types by tile id (SoundBank.10 getTileType): 8 = solid (ground and wall), 4 = ladder,
# 0 = open.
TILE_TYPES = u8(0, 8, 8, 0, 4) + bytes(11)


# ---------------------------------------------------------------- string tables (SoundBank.10)

def strings(items):
    """Two entries: the strings, each followed by one 0 byte; u16 count + u16 end offsets."""
    data, ends = b"", []
    for s in items:
        data += s.encode("ascii") + b"\0"
        ends.append(len(data))
    return data, le16(len(ends), *ends)


def table(t, n, numbers=()):
    # Short, non-empty placeholders; the entries the code parses with Integer.parseInt hold "0".
    return strings(["0" if i in numbers else "%d.%d" % (t, i) for i in range(n)])


# ---------------------------------------------------------------- levels

W, H = 40, 12  # one room of 40x12 tiles (640x192 px)
FLOOR_Y = (H - 2) * 16 - 1  # the feet of anything standing on the ground
# A ledge (wall block, columns 30-33, rows 4-5, above the hero's head so he can walk under it
# to the exit) with a ladder up its left side (column 29, rows 4-9): up at the ladder's foot
# grabs it, up climbs, and at the top the hero steps onto the ledge (animation 20 in HERO_MOTION).
LEDGE, LADDER_X, LEDGE_TOP, LEDGE_BOTTOM = range(30, 34), 29, 4, 6


def layer(w, h, tiles, cells):
    """Map layer: header u16 w, u16 h, u8 n, n x s16 tile id (cell byte -> tile id, -1 empty),
    then the cells (w*h bytes, row-major)."""
    return le16(w, h) + u8(len(tiles)) + le16(*tiles), bytes(cells)


def room():
    cells = bytearray(W * H)
    for y in range(H):
        for x in range(W):
            cells[x + y * W] = WALL if x in (0, W - 1) else GROUND if y >= H - 2 else 0
            if LEDGE_TOP <= y < LEDGE_BOTTOM and x in LEDGE:
                cells[x + y * W] = WALL
            elif LEDGE_TOP <= y < H - 2 and x == LADDER_X:
                cells[x + y * W] = LADDER
    cells[(W - 3) + (H - 3) * W] = EXIT
    return layer(W, H, [-1, GROUND, WALL, EXIT, LADDER], cells)


def map_entries(level):
    """Rows of the readFrame grid: 0 header, 1 cells, 2 flags; levels 0 and 1 also 3-5, the
    second (empty) layer."""
    header, cells = room()
    rows = [header, cells, bytes(W * H)]
    if level < 2:
        header2, cells2 = layer(W, H, [-1], bytes(W * H))
        rows += [header2, cells2, bytes(W * H)]
    return rows


def map_pack(first, count, nrows):
    # Entry = (level - first) + row * count (SoundBank.8 readFrame).
    return archive([map_entries(first + c)[r] for r in range(nrows) for c in range(count)])


def record(*fields):
    return u8(len(fields)) + le16(*fields)


def objects(level):
    """Object records: u8 count, count x s16: kind, x, y (pixels), values. Kinds index the
    object type table in SoundBank.java: 0 player start, 1/148 enemy (type 19211), 9 pickup
    (type 1040), 11 trigger (type 1025). Level 2 loads no player or enemy sheets, so it gets
    neither."""
    out = b""
    if level != 2:
        out += record(0, 40, FLOOR_Y, 0, 0x20)  # facing right, normal mode
        # Enemy kind 9 uses sheet 68 (levels 0, 4, 6, 8), kind 7 sheet 67 (odd levels).
        kind, enemy = (148, 7) if level % 2 else (1, 9)
        for x in (200, 360):
            out += record(kind, x, FLOOR_Y, x - 32, x + 32, 0, 0, 0, enemy, 0, 0, 0, 0, -1, 0, 0, 0)
    for x, value in ((120, 111), (280, 222)):
        out += record(9, x, FLOOR_Y, value, 0, 0, 0)
    # Exit: a one-shot trigger over the last columns that sends command 255 (script -1, leave
    # the level) when the player walks in.
    out += record(11, (W - 4) * 16, 0, 32, FLOOR_Y + 1, 255, 0, 1)
    return out


SCRIPT_WAIT = 10  # ticks (12 a second) each of level 0's script 1 waits


def scripts(level):
    """Byte 0 unused, then 20 scripts (u16 length + ops). Level 0 starts script 1: objective text 0
    (op 43, command 3), a wait (op 42), objective text 1, a wait; fire skips to the next text, the
    right soft key to the end, and the waits end it by themselves. All other scripts are empty."""
    body = [b""] * 20
    if level == 0:
        body[1] = u8(43, 3, 0, 42, SCRIPT_WAIT, 43, 3, 1, 42, SCRIPT_WAIT)
    return b"\0" + b"".join(le16(len(s)) + s for s in body)


# ---------------------------------------------------------------- sound

MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
        b"MTrk" + struct.pack(">I", 12) + bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))
PCM = bytes([0x80]) * 800  # 0.1 s of silence, 8 kHz, 8-bit mono
WAV = (b"RIFF" + struct.pack("<I", 36 + len(PCM)) + b"WAVEfmt " +
       struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(PCM)) + PCM)


# ---------------------------------------------------------------- archives

def build():
    files = {}
    t0, t1, t2 = table(0, 8), table(1, 128), table(2, 400, numbers=(207,))
    # /d1: 0 char map, 1 logo, 2-3 intro pictures, 4 button art, 5 loading bar, 6 small font,
    # 7 banner font, 8-9 string table 0.
    files["d1"] = archive([CHARMAP, box_sheet(GREY, WHITE), box_sheet(GREY, WHITE),
                           box_sheet(GREY, WHITE), box_sheet(GREY, WHITE),
                           box_sheet(WHITE, GREY), FONT, FONT, t0[0], t0[1]])
    # /d2: 0 unused, 1-2 string table 1, 3-4 string table 2, 5-14 tile types of tile sheets 0-9.
    files["d2"] = archive([b"", t1[0], t1[1], t2[0], t2[1]] + [TILE_TYPES] * 10)
    # /s1-/s5: sheet slots 0-8, 9-40, 41-51, 52-57, 58-62 (entry = slot - first slot).
    for name, first, count in (("s1", 0, 9), ("s2", 9, 32), ("s3", 41, 11),
                               ("s4", 52, 6), ("s5", 58, 5)):
        files[name] = archive([slot_sheet(first + i) for i in range(count)])
    # /s6, /s6a-/s6c: slots 63-69 (entry = slot - 63); each pack holds all seven.
    for name in ("s6", "s6a", "s6b", "s6c"):
        files[name] = archive([slot_sheet(63 + i) for i in range(7)])
    # /s6d: index maps (entries 7-10 for slot 63, 17 for slot 68); empty = identity.
    files["s6d"] = archive([b""] * 18)
    # /s7: 0 unused, 1 banner, 2 icons, 3 panels/softkeys, 4 dice, 5 bullets.
    files["s7"] = archive([b""] + [box_sheet(GREY, WHITE)] * 5)
    for n in range(10):
        files["t%d" % n] = archive([TILES])
    # /l0c: level-select strip, 5 layers (header, cells); layer 0 is a ground band.
    strip = [layer(64, 26, [-1, GROUND], [1] * (64 * 26))] + [layer(1, 1, [-1], [0])] * 4
    files["l0c"] = archive([e for pair in strip for e in pair])
    files["l0a"] = map_pack(0, 2, 6)
    files["l0a1"] = map_pack(2, 4, 3)
    files["l0a2"] = map_pack(6, 3, 3)
    # /l0b: entry L objects, 9+L scripts, 18+L / 27+L string table 3.
    t3 = [table(3, 32) for _ in range(9)]
    files["l0b"] = archive([objects(L) for L in range(9)] + [scripts(L) for L in range(9)] +
                           [t[0] for t in t3] + [t[1] for t in t3])
    # /s: 0 title music, 1-2 level music, 0-13 MIDI, 14-41 WAV (SoundPlayer picks by index).
    files["s"] = archive([MIDI] * 14 + [WAV] * 28)
    return files


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: gendata.py OUTDIR")
    os.makedirs(sys.argv[1], exist_ok=True)
    for name, data in sorted(build().items()):
        with open(os.path.join(sys.argv[1], name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()

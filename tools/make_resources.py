#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the formats that Game's loaders read.

The art is blank placeholder art (each picture one flat colour at the size the game draws it),
the music empty MIDI files, the text plain strings over a flat glyph sheet. Its output is
committed, so the build needs nothing but Maven. Run: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# --- /resources.pak: 135 pictures, by the index that the code draws
def picture(i):
    if i == 0:
        return png(96, 48, (22, 67, 126))                     # logo
    if i in (1, 134):
        return png(128, 128, (40, 40, 60))                    # splash, closing picture
    if i <= 6:
        return png(10, 10, (255, 255, 255))                   # soft-key icons and arrows
    if i <= 49:                                               # map tiles, by terrain
        colour = ((48, 96, 192) if i == 7 else (144, 96, 48) if i == 8 else
                  (80, 160, 64) if i <= 10 else (128, 128, 128) if i <= 14 else
                  (192, 160, 112) if i <= 25 else (96, 112, 80) if i <= 38 else
                  (32, 96, 32) if i <= 48 else (0, 0, 0))
        return png(16, 16, colour)
    if i <= 51:
        return png(4, 4, (255, 255, 0) if i == 50 else (255, 255, 255))   # unit markers
    if i in (77, 123):
        return png(10, 10, (255, 0, 0))                       # strike markers
    if i == 113:
        return png(6, 6, (0, 0, 0))                           # mine marker
    if i == 133:
        return png(16, 16, (90, 90, 90))                      # fog
    return png(16, 16, (200, 200, 200) if i < 62 or i > 67 else (255, 160, 0))   # units, blasts


pictures = [picture(i) for i in range(135)]
table_end = 2 + 16 * len(pictures)
pak = struct.pack(">h", len(pictures))
offset = table_end
for p in pictures:
    pak += struct.pack(">qq", offset, len(p))
    offset += len(p)
write("resources.pak", pak + b"".join(pictures))

# --- /font_image.png and /text.res: glyphs 0-9 digits, 10 minus, then letters and signs
GLYPHS = "0123456789-ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!?':;()/+%&"
GLYPH_W, GLYPH_H, PER_ROW = 6, 8, 30
ROWS = (len(GLYPHS) + PER_ROW - 1) // PER_ROW
write("font_image.png", png(GLYPH_W * PER_ROW, GLYPH_H * ROWS, (0, 0, 0)))

HELP = ("Move the cursor with the arrows or 1, 3, 7 and 9. Fire selects one of your units and shows "
        "how far it can go; fire on a lit cell walks there, fire on an enemy in range attacks it. "
        "Engineers lay and clear mines, bridge water and heal. The second command picks the next "
        "unit or the next target, and ends the turn when no unit is left. The first command opens "
        "the unit menu: end turn, map, air support, story, unit info, upgrades, save. Star shows "
        "the map, hash the range of a unit, zero the unit's details.")
TEXTS = {
    9: "Upgrades", 10: "Infantry", 11: "Armour", 12: "Artillery", 13: "Anti-air", 14: "/5",
    15: "Back", 16: "End turn", 17: "Map", 18: "Air support", 19: "Story", 20: "Unit info",
    21: "Upgrades", 22: "Save", 23: "Main menu", 24: "Abandon", 25: "Exit",
    26: "Continue", 27: "New game", 28: "Resume", 29: "Help", 30: "Options", 31: "About",
    32: "Exit",
    33: "Move on", 34: "Heal", 35: "Bridge", 36: "Lay mine", 37: "Clear mine",
    38: "Scout", 39: "Fighters", 40: "Bombers", 41: "Back",
    42: "Campaign", 43: "Two players", 44: "Back", 45: "Easy", 46: "Normal", 47: "Hard",
    48: "Sound on", 49: "Sound off", 52: "Back",
    53: "Build", 54: "Speed", 55: "Attack", 56: "Range", 57: "Front", 58: "Side", 59: "Rear",
    60: "Terrain",
    61: "Saving...", 62: "Loading...", 63: "Abandon this level?", 64: "Level lost. Try again?",
    65: "Player 1 to play", 66: "Player 2 to play", 67: "Player 2 has won", 68: "Player 1 has won",
    69: "Scouts shot down", 70: "Fighters shot down", 71: "Bombers shot down",
    72: "Enemy aircraft incoming!", 73: "Scouts turned back", 74: "Fighters turned back",
    75: "Bombers turned back", 76: "Upgrade gained!",
    77: "Campaign complete", 78: "on easy", 79: "on normal", 80: "on hard",
    82: HELP, 83: ("A turn-based tactics game for phones. Ten levels against the computer, or two "
                   "players on one phone. Win each level's goal before the enemy wins its own. "
                   "Units gain upgrades as they fight, and engineers change the ground. Good luck, "
                   "commander."),
    84: "Exit the game?", 85: "Start a new campaign? Your progress will be lost.",
    99: "Two players share this phone. Destroy every enemy unit.",
    110: "Your forces are beaten.",
}
for n, name in enumerate(["Rifles", "Scouts", "Tanks", "Heavy tanks", "Carrier", "Field guns",
                          "Howitzers", "Rockets", "Heavy rockets", "Flak", "Heavy flak",
                          "Engineers", "Sappers"]):
    TEXTS[86 + n] = name + ": see the stats below."
GOALS = ["Destroy every enemy unit.", "Destroy the enemy tank or the rifles.",
         "Bring your rifles into the enemy camp.", "Lay a mine in the north."]
for level in range(1, 11):
    TEXTS[99 + level] = "Level %d. %s" % (level, GOALS[level - 1] if level <= 4 else GOALS[0])
    TEXTS[111 + 3 * (level - 1)] = "Level %d begins. Scout the ground and keep your units together." % level
    TEXTS[112 + 3 * (level - 1)] = "The enemy moves. Hold the road."
    TEXTS[113 + 3 * (level - 1)] = "Level %d won." % level

count = max(TEXTS) + 1
glyph_lists = []
for i in range(count):
    text = TEXTS.get(i, "")
    glyph_lists.append([32763 if c == " " else 32762 if c == "\n" else GLYPHS.index(c) for c in text])
res = struct.pack(">hh", len(GLYPHS), count)
offset = 4 + 4 * count
for glyphs in glyph_lists:
    res += struct.pack(">hh", offset, len(glyphs))
    offset += 2 * len(glyphs)
assert offset < 32768
write("text.res", res + b"".join(struct.pack(">%dh" % len(g), *g) for g in glyph_lists))

# --- /0.mid to /7.mid: empty tracks
for i in range(8):
    write("%d.mid" % i, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
          + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")

# --- /level1 to /level10, /levelm (see Game.loadLevelData)
TILES = {"~": 0, ".": 2, "=": 8, "^": 4, "T": 32}
MAP = [".TT.....^^..",
       ".T....=.....",
       "......=.....",
       ".~~~..=.....",
       ".~~~..=.TT..",
       "......=.....",
       "......=.....",
       "..TT..=.....",
       "......=..~~.",
       "......=..~~.",
       "......=.....",
       "......=....."]
# type, col, row, direction, id
SIDE0 = [(0, 5, 9, 2, 1), (5, 7, 10, 2, 2), (11, 2, 5, 2, 3), (1, 2, 6, 2, 4)]
# type, col, row, direction, id, behaviour, extra bytes
SIDE1 = [(0, 6, 1, 6, 10, 2, ()), (2, 9, 2, 6, 11, 3, (9, 6)), (9, 10, 1, 6, 12, 1, ()),
         (11, 4, 1, 6, 13, 5, (2, 2, 4, 1)), (4, 8, 7, 6, 14, 4, (8, 7))]
NEUTRAL = [(0, 4, 7, 0, 20)]
MINES = [(3, 5), (6, 8)]
OBJECTIVES = {1: (0,), 2: (1, 1, 2, 10, 11), 3: (2, 1, 1, 1, 5, 0, 7, 2), 4: (3, 0, 0, 11, 3)}


def level(number):
    multi = number is None
    data = bytes([len(MAP[0]), len(MAP)]) + bytes(TILES[c] for row in MAP for c in row)
    data += bytes([len(SIDE0) + len(SIDE1) + len(NEUTRAL), len(SIDE0), len(SIDE1), 0])
    data += b"".join(bytes(u) for u in SIDE0)
    for u in SIDE1:
        data += bytes(u[:5]) + (bytes([0]) if multi else bytes([u[5]]) + bytes(u[6]))
    data += b"".join(bytes(u) for u in NEUTRAL)
    data += bytes([len(MINES)]) + b"".join(bytes(m) for m in MINES)
    data += bytes([1, 1, 1]) + (bytes([1, 1, 1]) if multi else bytes([0, 0, 1, 6, 5]))
    data += bytes(OBJECTIVES.get(number, (0,)))
    # secondary goal of level 1: the enemy tank reaches the bottom rows
    data += bytes([2, 1, 1, 11, 0, 10, 11, 11]) if number == 1 else bytes([0])
    if multi:
        return data + bytes([0])
    first = 3 * (number - 1)
    story = [(0, 0, first), (1, 0, first + 1), (-2 & 0xFF, 0, first + 2)]
    return data + bytes([len(story)]) + b"".join(bytes(row) for row in story)


for n in range(1, 11):
    write("level%d" % n, level(n))
write("levelm", level(None))

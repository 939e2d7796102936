#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/.

Placeholder data: plain PNG images drawn here, short English labels (the second
language repeats them with a "[de]" prefix), system fonts, sprites with one empty
frame, a few levels and one silent WAV for every sound slot. All files are big-endian, as
read by DataInputStream.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---- binary helpers ----------------------------------------------------------------------------
def u8(v): return struct.pack(">b", v)
def u16(v): return struct.pack(">h", v)
def u32(v): return struct.pack(">i", v)


def utf(s):
    assert s.isascii() and "\0" not in s  # ASCII is identical in Java's modified UTF-8
    b = s.encode("ascii")
    return u16(len(b)) + b


def string_array(items):
    return u16(len(items)) + b"".join(utf(s) for s in items)


# ---- images ------------------------------------------------------------------------------------
class Canvas:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(rgba) for _ in range(w * h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = list(c) + [255] * (4 - len(c))

    def fill(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)

    def box(self, x, y, w, h, c, fill=None):
        if fill:
            self.fill(x, y, w, h, fill)
        self.fill(x, y, w, 1, c); self.fill(x, y + h - 1, w, 1, c)
        self.fill(x, y, 1, h, c); self.fill(x + w - 1, y, 1, h, c)

    def bitmap(self, x, y, rows, c, scale=1):
        for j, row in enumerate(rows):
            for i, bit in enumerate(row):
                if bit == "1":
                    self.fill(x + i * scale, y + j * scale, scale, scale, c)

    def png(self):
        raw = b"".join(b"\0" + bytes(v for p in self.px[y * self.w:(y + 1) * self.w] for v in p)
                       for y in range(self.h))

        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# 3x5 glyphs for the rank strips: ranks 0-12 are 2..10, J, Q, K, A; cells 13-16 are the extra
# cells GameScreen.drawCard uses for face cards in "de" and "ru" (placeholder letters here).
GLYPHS = {
    "0": "111 101 101 101 111", "1": "010 110 010 010 111", "2": "111 001 111 100 111",
    "3": "111 001 111 001 111", "4": "101 101 111 001 001", "5": "111 100 111 001 111",
    "6": "111 100 111 101 111", "7": "111 001 001 010 010", "8": "111 101 111 101 111",
    "9": "111 101 111 001 111", "J": "001 001 001 101 111", "Q": "010 101 101 110 011",
    "K": "101 101 110 101 101", "A": "010 101 111 101 101", "D": "110 101 101 101 110",
    "T": "111 010 010 010 010", "B": "110 101 110 101 110",
}
RANKS = ["2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "D", "T", "B", "D"]
# 5x5 suit marks for suits 0-3 (card id / 13); odd suits use rank strips 7 and 15, drawn red.
SUITS = ["00100 01110 11111 00100 01110", "01010 11111 11111 01110 00100",
         "01110 01110 11111 11111 00100", "00100 01110 11111 01110 00100"]
BLACK, RED, WHITE = (0, 0, 0), (200, 0, 0), (255, 255, 255)


def suit_colour(s): return RED if s % 2 else BLACK


def rank_strip(cell_w, cell_h, colour):
    c = Canvas(cell_w * 17, cell_h)
    for n, text in enumerate(RANKS):
        x = n * cell_w + (1 if cell_w > 7 else 0)
        for ch in text:
            c.bitmap(x, 1 if cell_h > 6 else 0, GLYPHS[ch].split(), colour)
            x += 4
    return c


def suits_large():                      # slot 6: 4 cells of 20x24
    c = Canvas(80, 24)
    for s, rows in enumerate(SUITS):
        c.bitmap(s * 20 + 3, 7, rows.split(), suit_colour(s), 3)
    return c


def suits_small():                      # slot 17: 4 small cards of 11x16
    c = Canvas(44, 16)
    for s, rows in enumerate(SUITS):
        c.box(s * 11, 0, 11, 16, BLACK, WHITE)
        c.bitmap(s * 11 + 3, 9, rows.split(), suit_colour(s))
    return c


def card():                             # slot 13: 2 cells of 22x34 (style 0, style 6 in grey)
    c = Canvas(44, 34)
    c.box(0, 0, 22, 34, BLACK, WHITE)
    c.box(22, 0, 22, 34, BLACK, (170, 170, 170))
    return c


def arrows():                           # slot 4: 1 column, 2 rows of 7x7 (up, down)
    c = Canvas(7, 14)
    for i in range(4):
        c.fill(3 - i, 1 + i, 2 * i + 1, 1, BLACK)
        c.fill(3 - i, 12 - i, 2 * i + 1, 1, BLACK)
    return c


def softkeys():                         # slot 18: 9 cells of 14x14 in a row
    c = Canvas(126, 14)
    for n in range(9):
        c.box(n * 14 + 1, 1, 12, 12, BLACK, WHITE)
    return c


def slider():                           # slot 40: 4 cells of 10x14 (left cap, tile, end, tag end)
    c = Canvas(40, 14, (255, 240, 120, 255))
    c.fill(0, 0, 40, 1, BLACK); c.fill(0, 13, 40, 1, BLACK)
    c.fill(0, 0, 1, 14, BLACK); c.fill(29, 0, 1, 14, BLACK); c.fill(39, 0, 1, 14, BLACK)
    return c


def table_half():                       # /tb1: left half of the table, mirrored by the code
    c = Canvas(80, 60, (0, 110, 40, 255))
    c.fill(0, 0, 80, 2, BLACK); c.fill(0, 58, 80, 2, BLACK); c.fill(0, 0, 2, 60, BLACK)
    return c


IMAGE_SLOTS = 41
IMAGES = {4: arrows(), 6: suits_large(), 7: rank_strip(10, 8, RED), 8: rank_strip(10, 8, BLACK),
          13: card(), 15: rank_strip(7, 6, RED), 16: rank_strip(7, 6, BLACK), 17: suits_small(),
          18: softkeys(), 40: slider()}


# ---- levels ------------------------------------------------------------------------------------
# (mode, blind, chips, opponents as (seat, name index into helpStrings, aggression 0-2, sprite))
LEVELS = [
    (0, 5, 200, [(1, 30, 0, 1), (4, 31, 1, 2)]),
    (1, 10, 400, [(1, 32, 1, 3), (2, 33, 0, 4), (4, 34, 2, 5)]),
    (2, 20, 800, [(1, 35, 2, 6), (2, 36, 1, 7), (3, 38, 0, 8), (4, 39, 1, 10)]),
]
SPRITE_COUNT = 20          # indexes 0 (player) .. 19; 9, 11 and 19 are named in CardGame
MODE_NAMES = {0: "Hold'em", 1: "Omaha", 2: "Omaha Hi/Lo", 3: "One card", 4: "Five cards",
              5: "Banker", 6: "Auto deal"}


def level_record(mode, opponents):
    b = u8(0) + u8(mode) + u16(0)                      # player sprite, mode, no options
    b += u16(len(opponents))
    for seat, name, aggression, sprite in opponents:
        b += u8(seat) + u8(name) + u16(1) + u8(0) + u8(aggression)   # tag 0: aggression
        b += u8(sprite) + u16(0)                                      # sprite, no properties
    return b


def lv():
    records = [level_record(m, opp) for m, _, _, opp in LEVELS]
    return u16(len(records)) + b"".join(u32(len(r)) for r in records) + b"".join(records)


def l_file():
    b = u8(IMAGE_SLOTS) + u8(0)
    for slot in range(IMAGE_SLOTS):
        data = IMAGES[slot].png() if slot in IMAGES else b""
        b += u8(0) + u16(len(data)) + data
    b += u8(len(LEVELS))
    b += u16(len(LEVELS)) + b"".join(u16(blind) for _, blind, _, _ in LEVELS)
    b += u16(len(LEVELS)) + b"".join(u16(chips) for _, _, chips, _ in LEVELS)
    b += u16(0)                      # unit types: none
    b += u8(0) + u8(0)               # two skipped bytes
    wav = silent_wav()               # sound table: one silent WAV for every slot 0-13
    b += u16(1) + u8(1) + u16(len(wav)) + wav + u16(14) + bytes(range(14)) + u16(0)
    return b


def silent_wav(rate=8000, samples=800):
    """A tenth of a second of 8-bit mono PCM silence (128 is the zero level)."""
    fmt = b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    data = b"data" + struct.pack("<I", samples) + b"\x80" * samples
    return b"RIFF" + struct.pack("<I", 4 + len(fmt) + len(data)) + b"WAVE" + fmt + data


def spr():
    b = u8(0) + u16(0) + u16(0)      # no image tables, no frame parts, no groups
    b += u16(SPRITE_COUNT)
    for _ in range(SPRITE_COUNT):
        b += u16(0) + u16(0) + struct.pack(">q", 0)           # skipped fields
        b += u16(1) + u16(0) + bytes([0, 256 - 10, 256 - 20, 20, 20])  # one frame, 0 parts, bounds
        b += u16(0)                                            # no animations
    return b


def font():
    fonts = [(0xFF8040, 0, 1, 0),    # 0: menu items and headings, system bold medium
             (0xFFFF00, 0, 1, 8),    # 1: names and winner marks, system bold small
             (0x000000, 0, 0, 8)]    # 2: body text on panels, system plain small
    return u16(len(fonts)) + b"".join(u32(c) + u8(f) + u8(s) + u8(z) for c, f, s, z in fonts)


# ---- texts -------------------------------------------------------------------------------------
STRINGS = {
    0: "Select", 1: "Exit", 3: "Options", 4: "Play", 5: "Restart", 7: "Help", 8: "About",
    9: "You", 13: "Quit", 14: "Back", 17: "Resume", 18: "Sound", 21: "On", 22: "Off",
    23: "Yes", 24: "No", 25: "Version", 30: "Are you sure?", 31: "Loading",
    40: "Quit this game?", 46: "Enable sound?", 54: "Exit the game?", 60: "Speed",
    61: "Fast", 62: "Normal", 66: "Hands", 67: "Blind", 69: "Deal", 70: "Arranged",
    71: "Random", 75: "Showdown",
}
HELP = {
    75: "You lost. Play again?", 76: "Low hand", 77: "Fold", 78: "Check", 79: "Call",
    80: "Raise", 81: "Blind", 82: "Bet", 87: "All in", 92: "Next round",
    93: "Press 5 to deal.", 94: "Press 5 to start.", 97: "Thinking", 98: "Winner",
    99: "Hand ranks", 100: "High card", 101: "Pair", 102: "Two pairs", 103: "Three of a kind",
    104: "Straight", 105: "Flush", 106: "Full house", 107: "Four of a kind",
    108: "Straight flush", 124: "You win!", 125: "You lose!", 126: "Loot taken.",
    128: "Last level won!", 129: "All levels done. Reset progress?", 132: "Rules",
    133: "Controls", 134: "Lost",
}
HELP.update({66 + m: name for m, name in MODE_NAMES.items()})
HELP.update({n: "Opponent %d" % (k + 1) for k, n in enumerate([30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50])})
for i, (mode, blind, chips, opp) in enumerate(LEVELS):
    HELP[i] = "Level %d: %s against %d opponents. Blind %d, %d chips each." % (
        i + 1, MODE_NAMES[mode], len(opp), blind, chips)
PAGES = {
    3: ["Rules", "Win the chips of every opponent.", "The best five-card hand wins the pot.",
        "A player who cannot pay the blinds is out."],
    10: ["Controls", "2 and 8: choose fold, check/call or raise.", "4 and 6: change the raise.",
         "5: confirm.", "*: show chips left or chips bet.", "Right soft key: hand ranks.",
         "Left soft key: pause."],
    11: ["About", "A card game against computer opponents.", "Placeholder data files."],
}


def text_file(prefix):
    def tag(s): return prefix + s
    sections = [[tag(STRINGS.get(i, "Text %d" % i)) for i in range(80)],
                [tag(HELP.get(i, "Text %d" % i)) for i in range(165)]]
    for n in range(2, 12):
        sections.append([tag(s) for s in PAGES.get(n, ["Help page %d" % n])])
    return b"".join(string_array(s) for s in sections)


LANGUAGES = [("en", ""), ("de", "[de] ")]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"l": l_file(), "lang": string_array([code for code, _ in LANGUAGES]),
             "font": font(), "spr": spr(), "lv": lv()}
    png = table_half().png()
    files["tb1"] = u8(0) + u16(len(png)) + png
    for code, prefix in LANGUAGES:
        files["text__%s.txt" % code] = text_file(prefix)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-14s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()

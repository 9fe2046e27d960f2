#!/usr/bin/env python3
"""Writes the game's four resource packs into src/main/resources: s, d, d2 and b.

Formats (see the loading code: loadResource, cSprite.Load, cStrMgr, loadTables, loadBookData,
setupOpening, loadIndex/loadChapter). Everything is little-endian.
  pack    u16 N (entries + 1), N x u32 offsets relative to the data area, then the entries.
  sprite  u16 type, u16 0, u8 palettes, u8 colours, ARGB4444 palettes, u16 frames,
          frames x (w, h, ox, oy), frames x (u16 size, pixels), u16 0, u16 0.
          Pixels are RLE (type 0x2701): (128 + n, colour) = n pixels of that colour.
All art is flat placeholder art. Run: python3 tools/make_packs.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---------------------------------------------------------------- containers and sprites

def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def pack(entries):
    head, data = [u16(len(entries) + 1)], b""
    for e in entries:
        head.append(struct.pack("<I", len(data)))
        data += e
    head.append(struct.pack("<I", len(data)))
    return b"".join(head) + data


def rle(pixels):
    out, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and n < 127 and pixels[i + n] == pixels[i]:
            n += 1
        out += bytes((128 + n, pixels[i]))
        i += n
    return bytes(out)


def frame(w, h, f=lambda x, y: 0, ox=0, oy=0):
    """A frame whose pixel (x, y) has colour index f(x, y)."""
    assert w * h <= 10240
    return (w, h, ox, oy, [f(x, y) for y in range(h) for x in range(w)])


def sprite(palettes, frames):
    out = u16(0x2701) + u16(0) + bytes((len(palettes), len(palettes[0])))
    for pal in palettes:
        assert len(pal) == len(palettes[0])
        out += b"".join(u16(c) for c in pal)
    out += u16(len(frames))
    out += b"".join(struct.pack("<BBbb", w, h, ox, oy) for w, h, ox, oy, _ in frames)
    for fr in frames:
        data = rle(fr[4])
        out += u16(len(data)) + data
    return out + u16(0) + u16(0)


def flat(w, h, colour, count=1):
    return sprite([[colour]], [frame(w, h, lambda x, y: 0)] * count)


def box(x0, y0, x1, y1, c, t=None):
    """Colour c inside [x0, x1) x [y0, y1) (only a t-pixel border if t), else 0."""
    def f(x, y):
        inside = x0 <= x < x1 and y0 <= y < y1
        if inside and t:
            inside = min(x - x0, y - y0, x1 - 1 - x, y1 - 1 - y) < t
        return c if inside else 0
    return f


# ---------------------------------------------------------------- /s: 29 sprites

# Piece silhouettes on a 20x20 frame as rectangles (x0, y0, x1, y1); frame order P R N B Q K.
SHAPES = [
    [(5, 15, 15, 18), (8, 9, 12, 15), (7, 4, 13, 9)],
    [(4, 15, 16, 18), (6, 7, 14, 15), (4, 5, 16, 7), (4, 3, 7, 5), (9, 3, 11, 5), (13, 3, 16, 5)],
    [(4, 15, 16, 18), (8, 4, 14, 15), (4, 4, 12, 9), (9, 2, 12, 4)],
    [(5, 15, 15, 18), (7, 7, 13, 15), (8, 3, 12, 7), (9, 1, 11, 3)],
    [(3, 15, 17, 18), (6, 8, 14, 15), (3, 4, 17, 8), (3, 2, 5, 4), (9, 1, 11, 4), (15, 2, 17, 4)],
    [(3, 15, 17, 18), (5, 8, 15, 15), (9, 1, 11, 8), (7, 3, 13, 5)],
]


def piece_frame(rects):
    def body(x, y):
        return any(x0 <= x < x1 and y0 <= y < y1 for x0, y0, x1, y1 in rects)

    def f(x, y):
        if body(x, y):
            return 2
        near = any(body(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1))
        return 1 if near else 0
    return frame(20, 20, f)


# Skins 0-10 (SP0 24-34): dark and light squares.
SKINS = [(0xF864, 0xFDB8), (0xF742, 0xFCA6), (0xF888, 0xFEEE), (0xF69C, 0xFDEF), (0xF484, 0xFCDA),
         (0xFA85, 0xFFDB), (0xF358, 0xFACE), (0xF445, 0xF99A), (0xFA67, 0xFFCD), (0xF666, 0xFBBB),
         (0xFA80, 0xFFE8)]


def make_s():
    sprites = [flat(176, 26, 0xF124, 8),                                   # 0 title screen
               flat(176, 26, 0xF236, 8)]                                   # 1 menu background
    icon_pal = [0xF000, 0xF8AF, 0xF36C, 0xF235, 0xFC44, 0xF555, 0xF4A4]
    grey_pal = [0xF000, 0xF888, 0xF444, 0xF333, 0xF555, 0xF444, 0xF555]
    fills = [2] * 9 + [3] * 9 + [3, 4, 5, 6]                               # 18 unused, 19-21 stats
    sprites.append(sprite([icon_pal, grey_pal],
                          [frame(21, 11, lambda x, y, c=c: 1 if min(x, y, 20 - x, 10 - y) == 0 else c)
                           for c in fills]))                               # 2 key bar icons
    sprites.append(sprite([[0xF888, 0xFDB5]],                              # 3 hourglass
                          [frame(6, 12, lambda x, y, k=k: 1 if (y < 6 and y >= k) or (y >= 12 - k) else 0)
                           for k in range(7)]))
    sprites.append(sprite([[0x0000, 0xF0F0, 0xFFF0, 0xFF80, 0xF888]],      # 4 book hint bars
                          [frame(20, 7, box(2 + 2 * k, 2, 18 - 2 * k, 6, k + 1)) for k in range(4)]))
    sprites.append(sprite([[0x0000, 0x8F00, 0x80F0, 0xFFF0, 0xF0CF]],      # 5 square markers
                          [frame(20, 20, box(0, 0, 20, 20, 1)), frame(20, 20, box(6, 6, 14, 14, 2)),
                           frame(0, 0), frame(20, 20, box(0, 0, 20, 20, 3, 2)),
                           frame(20, 20, box(0, 0, 20, 20, 4, 2))]))
    sprites.append(sprite([[0x0000, 0xF0F0], [0x0000, 0xFFF0], [0x0000, 0xFF00]],   # 6 cursor
                          [frame(20, 20, box(i, i, 20 - i, 20 - i, 1, 2)) for i in (0, 1, 2, 3, 2, 1, 0)]))
    pieces = [piece_frame(r) for r in SHAPES]
    for _ in SKINS:                                                        # 7-17 piece sets
        sprites.append(sprite([[0x0000, 0xFCCC, 0xF222], [0x0000, 0xF000, 0xFFFF]], pieces))
    for dark, light in SKINS:                                              # 18-28 boards
        sprites.append(sprite([[dark, light]], [frame(20, 20, lambda x, y: 0), frame(20, 20, lambda x, y: 1)]))
    assert len(sprites) == 29
    return pack(sprites)


# ---------------------------------------------------------------- fonts

# Placeholder glyphs are flat blocks in colour 2; a few marks only fill some rows.
MARKS = {".": "low", ",": "low", "_": "low", "-": "mid", "+": "mid", "=": "mid", "~": "mid",
         "'": "top", '"': "top", "`": "top", "^": "top", ":": "dots", ";": "dots"}
NARROW = ".,:;!|'`Ii1()[]"


def font(line_h, glyph_w, narrow_w, top, bottom, space_w, gap, lead):
    """128 frames for chars 32-159. Frame 0: space width, line height, gap (as ox).
    Glyph bodies fill rows top..bottom from column lead on."""
    frames = [frame(space_w, line_h, lambda x, y: 0, ox=gap)]
    mid = (top + bottom) // 2
    rows = {"low": {bottom - 1, bottom}, "mid": {mid, mid + 1}, "top": {top, top + 1},
            "dots": {top + 1, bottom - 1}}
    for c in range(33, 160):
        w = narrow_w if chr(c) in NARROW else glyph_w
        on = rows.get(MARKS.get(chr(c)), set(range(top, bottom + 1)))
        frames.append(frame(w, line_h, lambda x, y, on=on: 2 if x >= lead and y in on else 0))
    return sprite([[0x0000, 0xF000, 0xFFFF]], frames)


# ---------------------------------------------------------------- strings

def strings(texts):
    """(data, index): each string followed by a 0; index = u16 n, n x u16 end offsets."""
    data, ends = b"", []
    for t in texts:
        raw = t.encode("ascii")
        assert 0 not in raw
        data += raw + b"\0"
        ends.append(len(data))
    assert len(data) <= 65535
    return data, u16(len(ends)) + b"".join(u16(e) for e in ends)


SP0 = [
    "Game", "New game", "Quiz mode", "Classic games", "Load game", "Save game", "Delete game", "Quit",
    "Action", "Quick advice", "Take back", "Take back all", "Replay", "Replay all", "Switch sides",
    "Force move", "Offer draw",
    "Options", "Sound", "Skin", "Orientation", "None", "Some", "All",
    "Classic", "Wood", "Marble", "Ice", "Forest", "Sand", "Ocean", "Night", "Rose", "Stone", "Gold",
    "White down", "White up", "On", "Off",
    "Info", "Captured pieces", "Squares info", "Opening hints", "Help", "Sections info", "About",
    "Last move", "Help", "None", "Threatened pieces", "Legal squares", "On", "Off",
    "New game", "Game type", "Your colour", "Skill", "Max time per move",
    "Human vs CPU", "Human vs human", "CPU vs CPU", "White", "Black",
    "Monkey", "Child", "Newcomer", "Beginner", "Apprentice", "Disciple", "Adept", "Intermediate",
    "Skilled", "Expert", "Master",
    "Phone model", "Nokia 6600", "Nokia 7650", "Nokia N-Gage", "Nokia 3650", "Nokia 3660", "Other",
]

HELP = [  # "Title%Subtitle%left%right%..." (left ends at x 54, right starts at x 62)
    ["Help", "Playing", "2 4 6 8", "Move cursor", "5", "Select / move", "1", "Take back", "3", "Replay",
     "7", "Quick advice", "9", "Force move", "0", "Squares info"],
    ["Help", "Menus", "2 / 8", "Choose item", "4 / 6", "Change value", "5", "Confirm", "Left key",
     "Open menu"],
    ["Help", "Quiz mode", "5", "Select / move", "7", "Objectives", "9", "Give up", "", "Ten puzzles",
     "", "Be quick!"],
    ["Help", "Classic games", "3", "Next move", "1", "Previous move", "9", "Replay all", "7",
     "Take back all", "0", "Play / pause"],
    ["Help", "Game rules", "", "Stalemate: draw", "", "50 moves: draw", "", "3 repeats: draw", "", "~", "",
     ""],
]

SP1 = [
    "Save game", "1. Name", "2. Saved games", "Back", "OK", "Resume", "Start game", "Load game",
    "Game saved", "Game loaded", "Game deleted", "Delete game", "1. Delete", "2. Cancel", "1. Overwrite",
    "Captured pieces", "By white", "By black",
    "Puzzle no.", "Start", "Correct!", "Incorrect!", "You gave up", "Score", "Total score",
    "Next puzzle", "Retry", "Give up",
    "Check!", "Illegal move",                                                        # 28, 29
    "ChessGames", "Quick save", "Quiz.", "Game.",                                    # 30-33
    "Date", "Moves", "Human", "Opponent", "Human", "Max time",                       # 34-39
    "Promotion", "Promote pawn to:", "Queen", "Rook", "Bishop", "Knight",           # 40-45
    " second", " seconds", "Infinite",                                               # 46-48
    "Stalemate", "Draw by 50 moves", "Draw by repetition", "White is mated", "Black is mated",
    "Best: ",                                                                        # 54
    "Best score", "New record!", "Your record", "Old record", "Quiz finished", "Your score",
    "Record", "To menu",                                                             # 55-62
    "Thinking...", "Version", "Menu", "Draw accepted", "Draw rejected",              # 63-67
    "White:", "Move:", "Black:", "Move:",                                            # 68-71
    "Take back all ", " moves",                                                      # 72, 73
    "Event", "Site", "Round", "Date", "White", "Black", "Result",                     # 74-80
    "Nothing to take back", "Nothing to replay", "Next", "Prev", "Edit", "Clear",    # 81-86
    "Puzzle",                                                                        # 87
    "Quiz mode\nSolve 10 puzzles.\nThe faster you answer,\nthe more points.",        # 88
    "Not enough material", "Loading...", "Out of memory", "Max 10 saved games",      # 89-92
    "Press any key", "Opening hints",                                                # 93, 94
    "Marks under the pieces\nshow moves from the\nopening book.\nMost played:\nOther moves:",  # 95
    "About",                                                                         # 96
    "Chess\nfor mobile phones\nVersion:      \n\nPlay the phone, a friend\nor solve puzzles.",
    "Game menu\nNew game, quiz mode,\nclassic games, load,\nsave and delete.",
    "Quiz mode\nEight kinds of puzzles.\nSolve ten of them as\nfast as you can.",
    "Classic games\nReplay famous games\nmove by move with\nnotes.",
    "Options\nSound, skin and board\norientation are kept\nfor the next time.",      # 97-101
    "Opening hints", "Status bar", "Key bar", "Squares info", "Time per move",       # 102-106
    "Hints show moves from\nthe opening book under\nthe pieces you can move.\nTurn them on in the\n"
    "Info menu.\n\n\nMost played:\nOther moves:",
    "The bar under the board\nshows the clocks, the\nlast moves and an\nhourglass while the\n"
    "phone thinks.",
    "The icons at the bottom\nshow the keys you can\nuse. Grey icons are\nnot available now.",
    "Press 0 to mark the\npieces under attack or\nthe squares your piece\ncan move to.",
    "Set the longest time\nthe phone may think in\nthe New game menu.\n~\nHave fun!",  # 107-111
] + ["%".join(page) for page in HELP] + [""] * 10 + [                               # 112-126
    "Help",                                                                          # 127
    "Hanging piece", "Fork", "Check", "Mate in one", "Mate in two", "Stop the mate",
    "Move to safety", "Pin a piece",                                                 # 128-135
    "Capture a piece\nthat is not defended.", "Attack two pieces\nwith one move.",
    "Find the move that\ngives check.", "Checkmate in\none move.",
    "Find the first move\nof a mate in two.", "Black threatens mate.\nFind the defence.",
    "Your piece is attacked.\nMove it to safety.", "Pin a black piece\nto its king or queen.",
    "n", "r", "b", "q",                                                              # 144-147
    "Quit game?", "Sound on?", "Yes", "No",                                          # 148-151
]


# ---------------------------------------------------------------- chess (board as in the game)

EMPTY = 13
LETTERS = "PNKRQB"                 # code = 2 * index + 1 (white) or + 2 (black)
N_D = (10, -10, 14, -14, 23, -23, 25, -25)
K_D = (1, -1, 12, -12, 11, -11, 13, -13)
B_D = (11, -11, 13, -13)
R_D = (1, -1, 12, -12)
VAL = {1: 1, 2: 1, 3: 3, 4: 3, 5: 99, 6: 99, 7: 5, 8: 5, 9: 9, 10: 9, 11: 3, 12: 3}


def sq(name):
    return 12 * (int(name[1]) + 1) + ord(name[0]) - 97 + 2


def setup(text):
    b = [0] * 144
    for r in range(8):
        b[26 + 12 * r:34 + 12 * r] = [EMPTY] * 8
    for tok in text.split():
        b[sq(tok[1:])] = 2 * LETTERS.index(tok[0].upper()) + (1 if tok[0].isupper() else 2)
    return b


START = setup("Ra1 Nb1 Bc1 Qd1 Ke1 Bf1 Ng1 Rh1 ra8 nb8 bc8 qd8 ke8 bf8 ng8 rh8 "
              + " ".join("P%s2 p%s7" % (f, f) for f in "abcdefgh"))


def side(p):                       # 1 white, 0 black, None for empty and border
    return None if p in (0, EMPTY) else p & 1


def attacked(b, s, w):
    """Is square s attacked by side w?"""
    if any(b[s + d] == 2 - w for d in ((-11, -13) if w else (11, 13))):
        return True
    if any(b[s + d] == 4 - w for d in N_D) or any(b[s + d] == 6 - w for d in K_D):
        return True
    for dirs, kinds in ((R_D, (8 - w, 10 - w)), (B_D, (12 - w, 10 - w))):
        for d in dirs:
            t = s + d
            while b[t] == EMPTY:
                t += d
            if b[t] in kinds:
                return True
    return False


def pseudo(b, w, ep=0, moved=()):
    """Moves (from, to) of side w; castling needs unmoved king and rook squares, as in the game."""
    for s in range(26, 118):
        p = b[s]
        if side(p) != w:
            continue
        if p <= 2:
            d = 12 if w else -12
            if b[s + d] == EMPTY:
                yield s, s + d
                if (s - 26) // 12 == (1 if w else 6) and b[s + 2 * d] == EMPTY:
                    yield s, s + 2 * d
            for t in (s + d - 1, s + d + 1):
                if side(b[t]) == 1 - w or (ep and t == ep):
                    yield s, t
        elif p <= 6:
            for d in (N_D if p <= 4 else K_D):
                if b[s + d] != 0 and side(b[s + d]) != w:
                    yield s, s + d
            home = 30 if w else 114
            if p >= 5 and s == home and home not in moved and not attacked(b, s, 1 - w):
                for rook, path, step in ((home + 3, (1, 2), 1), (home - 4, (-1, -2, -3), -1)):
                    if (b[rook] == 8 - w and rook not in moved and all(b[s + k] == EMPTY for k in path)
                            and not any(attacked(b, s + k * step, 1 - w) for k in (1, 2))):
                        yield s, s + 2 * step
        else:
            for d in {7: R_D, 8: R_D, 11: B_D, 12: B_D}.get(p, K_D):
                t = s + d
                while b[t] == EMPTY:
                    yield s, t
                    t += d
                if side(b[t]) == 1 - w:
                    yield s, t


def play(b, m):
    """New board and packMove's fields: captured code (13 none), promotion (15 e.p.), castling."""
    s, t = m
    n, p = b[:], b[s]
    cap, promo, castle = n[t], 0, 0
    if p <= 2 and (t - s) % 12 != 0 and n[t] == EMPTY:               # en passant
        behind = t - 12 if p == 1 else t + 12
        cap, promo, n[behind] = n[behind], 15, EMPTY
    if p in (5, 6) and abs(t - s) == 2:                               # castling: the rook follows
        castle = {32: 1, 28: 2, 116: 3, 112: 4}[t]
        r0, r1 = (s + 3, s + 1) if t > s else (s - 4, s - 1)
        n[r1], n[r0] = n[r0], EMPTY
    n[t], n[s] = p, EMPTY
    return n, cap, promo, castle


def in_check(b, w):
    return attacked(b, b.index(6 - w), 1 - w)


def legal(b, w, ep=0, moved=()):
    return [m for m in pseudo(b, w, ep, moved) if not in_check(play(b, m)[0], w)]


def mates(b, w):
    res = []
    for m in legal(b, w):
        n = play(b, m)[0]
        if in_check(n, 1 - w) and not legal(n, 1 - w):
            res.append(m)
    return res


def run_game(moves):
    """Plays coordinate moves ("e2e4", castling as the king's move) and packs each like packMove."""
    b, w, ep, moved, out = START, 1, 0, set(), []
    for mv in moves.split():
        s, t = sq(mv[:2]), sq(mv[2:])
        assert (s, t) in legal(b, w, ep, moved), mv
        n, cap, promo, castle = play(b, (s, t))
        out.append(s | t << 8 | cap << 16 | promo << 20 | castle << 29)
        ep = (s + t) // 2 if b[s] <= 2 and abs(t - s) == 24 else 0
        moved |= {s, t}
        b, w = n, 1 - w
    return b, w, out


# ---------------------------------------------------------------- /d2 0: tables

def table(f):
    """144 signed bytes, f(file, rank) on the 64 playing squares, 0 on the border."""
    t = [0] * 144
    for r in range(8):
        for fl in range(8):
            t[26 + 12 * r + fl] = f(fl, r)
    return bytes(v & 0xFF for v in t)


def centre(fl, r):
    return min(fl, 7 - fl) + min(r, 7 - r)            # 0 in the corners, 6 in the centre


PAWN_RANK = (0, 0, 1, 3, 6, 12, 25, 0)
PAWN_FILE = (0, 0, 2, 4, 4, 2, 0, 0)
KING_HOME = (0, 4, 4, -4, -6, -4, 8, 2)


def white_pawn(fl, r):
    return PAWN_RANK[r] + (PAWN_FILE[fl] if 2 <= r <= 4 else 0)


def white_king(fl, r):
    return KING_HOME[fl] if r == 0 else max(-60, -10 * r - 5)


# Seconds for time steps 1-8 (-1 = infinite) and each skill's default step.
STEPS = (1, 2, 5, 10, 15, 30, 60, -1)
DEFAULT_STEP = (2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5)


def make_tables():
    out = (table(lambda f, r: 2 * centre(f, r) - 6)                  # bishops
           + table(lambda f, r: 4 * centre(f, r) - 12)               # knights
           + table(white_pawn)                                       # white pawns
           + table(lambda f, r: white_pawn(f, 7 - r))                # black pawns
           + table(white_king)                                       # white king, middlegame
           + table(lambda f, r: white_king(f, 7 - r))                # black king, middlegame
           + table(lambda f, r: 3 * centre(f, r) - 9)                # kings, endgame
           + bytes(START))                                           # initial position
    for k in range(11):
        out += b"".join(struct.pack("<h", v) for v in (DEFAULT_STEP[k],) + STEPS)
    assert len(out) == 1350
    return out


# ---------------------------------------------------------------- /d2 1, 2: opening book

BOOK = [
    ("Ruy Lopez", "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5a4 g8f6 e1g1"),
    ("Italian Game", "e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 c2c3 g8f6"),
    ("Scotch Game", "e2e4 e7e5 g1f3 b8c6 d2d4 e5d4 f3d4"),
    ("Sicilian Defence", "e2e4 c7c5 g1f3 d7d6 d2d4 c5d4 f3d4 g8f6 b1c3"),
    ("French Defence", "e2e4 e7e6 d2d4 d7d5 b1c3 g8f6 c1g5"),
    ("Caro-Kann Defence", "e2e4 c7c6 d2d4 d7d5 b1c3 d5e4 c3e4 c8f5"),
    ("Queen's Gambit Declined", "d2d4 d7d5 c2c4 e7e6 b1c3 g8f6 c1g5 f8e7"),
    ("Slav Defence", "d2d4 d7d5 c2c4 c7c6 g1f3 g8f6 b1c3"),
    ("King's Indian Defence", "d2d4 g8f6 c2c4 g7g6 b1c3 f8g7 e2e4 d7d6 g1f3 e8g8"),
    ("English Opening", "c2c4 e7e5 b1c3 g8f6 g1f3 b8c6"),
]


def make_book():
    out = u16(len(BOOK))
    for _, line in BOOK:
        run_game(line)                                                # checks legality
        out += u16(len(line.split())) + bytes(sq(m[i:i + 2]) for m in line.split() for i in (0, 2))
    return out, b"".join(name.encode("ascii") + b"\0" for name, _ in BOOK)


# ---------------------------------------------------------------- /d2 3: quiz

# (drill, position, solution). Drills (CDef FIND_*): 0 hanging piece, 1 fork, 2 check, 3 mate in
# one, 4 mate in two, 5 stop a mate threat, 6 move to safety, 7 pin. White moves. Each solution is
# checked below to be the only legal move that does what the drill asks.
PUZZLES = [
    (0, "Kg1 Qd1 Pf2 Pg2 Ph2 kg8 nd5 pf7 pg7 ph7", "d1d5"),
    (1, "Kg1 Nd5 Pf2 Pg2 Ph2 kg8 rc8 pf7 pg7 ph7", "d5e7"),
    (2, "Kg1 Rb1 kg8 pf7 pg7", "b1b8"),
    (3, "Kg1 Ra1 Pf2 Pg2 Ph2 kg8 pf7 pg7 ph7", "a1a8"),
    (4, "Kg6 Ra4 kf8", "a4e4"),
    (5, "Kg1 Nb1 Pf2 Pg2 Ph2 kg8 qd5 bb7 pf7 pg7 ph7", "f2f3"),
    (6, "Kg1 Nh4 Pf2 Pg2 Ph2 kg8 bd5 pe6 pf7 pg5 ph7", "h4f3"),
    (7, "Kg1 Bc1 Pf2 Pg2 Ph2 kg8 qd8 nf6 pf7 pg7 ph7", "c1g5"),
    (0, "Kg1 Nc3 Pf2 Pg2 Ph2 kg8 bb5 pf7 pg7 ph7", "c3b5"),
    (1, "Kg1 Pd4 Pe4 Pg2 Ph2 kg8 bd6 nf6 pg7 ph7", "e4e5"),
    (2, "Kg1 Ne4 kg8 pf7 pg7 ph7", "e4f6"),
    (3, "Kg6 Qb1 kh8", "b1b8"),
    (4, "Kf4 Rb7 kh5", "b7b6"),
    (5, "Kh1 Rf3 Pg2 Ph2 kg8 qc2 nh4 pf7 pg7 ph7", "f3f2"),
    (6, "Kg1 Rf6 Pf2 Pg2 Ph2 kg8 bd5 pe6 pf7 pg7 ph7", "f6f4"),
    (7, "Kg1 Ra1 Pf2 Pg2 Ph2 ke8 be7 pd7 pf7", "a1e1"),
    (0, "Kg1 Re1 Pf2 Pg2 Ph2 kg8 qe5 pf7 pg7 ph7", "e1e5"),
    (1, "Kg1 Qd1 Pf2 Pg2 Ph2 kg8 nb7 pb6 pg7 ph7", "d1d5"),
    (2, "Kg1 Bf1 ke8 pc7 pe7 pf7", "f1b5"),
    (3, "Kg1 Ng5 kh8 rg8 pg7 ph7", "g5f7"),
    (4, "Kd5 Ra4 kb8", "d5c6"),
    (5, "Kh1 Rd1 Pg2 Ph2 kg8 qe2 nh4 pd7 pf7 pg7 ph7", "d1g1"),
    (6, "Kg1 Bg3 Pf2 Pg2 Ph2 kg8 rf5 pf4 pf7 pg7 ph7", "g3h4"),
    (7, "Kg1 Bf1 Pf2 Pg2 Ph2 ke8 nc6 pe7 pf7", "f1b5"),
    (0, "Kg1 Pd4 Pf2 Pg2 Ph2 kg8 nc5 pf7 pg7 ph7", "d4c5"),
    (1, "Kg1 Nc3 Pf2 Pg2 Ph2 kg8 qe7 rc7 pf7 pg7 ph7", "c3d5"),
    (2, "Kg1 Pe4 Pg2 kd6 pc7", "e4e5"),
    (3, "Kb6 Rh1 ka8", "h1h8"),
    (4, "Kd7 Qg4 ka8 pe2", "d7c7"),
    (5, "Kg1 Pa2 Pf2 Pg2 Ph2 kg8 qg4 be4 pa7 pf7 pg7 ph7", "f2f3"),
    (6, "Kg1 Bh6 Pf2 Pg2 Ph2 kg8 rb2 pg5 pf7 pg7 ph7", "h6g5"),
    (7, "Kg1 Ra3 Pf2 Pg2 Ph2 kg8 nc6 qc8 pf7 pg7 ph7", "a3c3"),
]


def hangs(n, s):
    """Would black win the white piece on s (attacked by less, or attacked and not defended)?"""
    if not attacked(n, s, 0):
        return False
    return min(VAL[n[f]] for f, t in pseudo(n, 0) if t == s) < VAL[n[s]] or not attacked(n, s, 1)


def pins(n, s):
    """Black pieces (not pawns) the white slider on s pins to the king or to a bigger piece."""
    found = []
    for d in {7: R_D, 11: B_D, 9: K_D}.get(n[s], ()):
        t = s + d
        while n[t] == EMPTY:
            t += d
        if side(n[t]) != 0 or n[t] in (2, 6):
            continue
        u = t + d
        while n[u] == EMPTY:
            u += d
        if side(n[u]) == 0 and VAL[n[u]] > max(VAL[n[t]], VAL[n[s]]):
            found.append(t)
    return found


def solves(k, b, m):
    n, s, t = play(b, m)[0], m[0], m[1]
    if k == 0:
        return side(b[t]) == 0 and not attacked(n, t, 0)
    if k == 1:
        hits = [x for f, x in pseudo(n, 1) if f == t and side(n[x]) == 0 and n[x] != 2
                and (n[x] == 6 or VAL[n[x]] > VAL[n[t]] or not attacked(n, x, 0))]
        return len(hits) >= 2 and not hangs(n, t)
    if k == 2:
        return in_check(n, 0)
    if k == 3:
        return in_check(n, 0) and not legal(n, 0)
    if k == 4:
        replies = legal(n, 0)
        return bool(replies) and all(mates(play(n, r)[0], 1) for r in replies)
    if k == 5:
        return not mates(n, 0)
    if k == 6:
        return not any(hangs(n, x) for x in range(26, 118) if side(n[x]) == 1 and n[x] not in (1, 5))
    return bool(pins(n, t)) and not attacked(n, t, 0)


def make_quiz():
    records = []
    for k, text, sol in PUZZLES:
        b = setup(text)
        assert b.count(5) == 1 and b.count(6) == 1 and not in_check(b, 0) and not in_check(b, 1), text
        assert not (b[30] == 5 and 7 in (b[26], b[33])), text   # no castling questions
        assert not (b[114] == 6 and 8 in (b[110], b[117])), text
        assert all(tok[0] not in "Pp" or tok[2] not in "18" for tok in text.split()), text
        if k in (4, 5):
            assert not mates(b, 1), text                         # no shorter win
        if k == 5:
            assert mates(b, 0), text                             # black really threatens mate
        good = [m for m in legal(b, 1) if solves(k, b, m)]
        assert good == [(sq(sol[:2]), sq(sol[2:]))], (text, good)
        toks = text.split()
        rec = bytes((k, sq(sol[:2]), sq(sol[2:]), len(toks)))
        records.append(rec + b"".join(bytes((b[sq(x[1:])], sq(x[1:]))) for x in toks))
    return b"".join(records[i % len(records)] for i in range(200))


# ---------------------------------------------------------------- /d2 4: classic games

GAMES = [
    dict(event="Casual game", site="Paris", round="?", date="1750", white="Legall", black="Saint Brie",
         result="1-0",
         text="One of the oldest recorded traps. Kermeur de Legall was the strongest player of the "
              "Cafe de la Regence in Paris and the teacher of Philidor. Black pins the knight and wins "
              "the queen, but the white minor pieces mate the king in the middle of the board. 3...Bg4 "
              "pins the knight on f3 to the queen, and the slow 4...g6 gives White the time to strike. "
              "Legall gives up his queen on move five: 5.Nxe5 breaks the pin. Had Black answered "
              "5...dxe5, then 6.Qxg4 would have won a pawn. After 5...Bxd1 6.Bxf7+ Ke7 the knight jump "
              "7.Nd5 is mate. This pattern is known as Legall's mate.",
         moves="e2e4 e7e5 g1f3 d7d6 f1c4 c8g4 b1c3 g7g6 f3e5 g4d1 c4f7 e8e7 c3d5",
         notes={8: "5.Nxe5! White leaves the queen to be taken.", 12: "7.Nd5 mate. Three minor pieces "
                "beat the queen."}),
    dict(event="Casual game", site="London", round="?", date="1851.06.21", white="Anderssen",
         black="Kieseritzky", result="1-0",
         text="Adolf Anderssen played this casual game in London in 1851, the year of the first "
              "international tournament. It became known as the Immortal Game. White gives up a "
              "bishop, both rooks and at last the queen. The three minor pieces that are left mate "
              "the black king on move 23.",
         moves="e2e4 e7e5 f2f4 e5f4 f1c4 d8h4 e1f1 b7b5 c4b5 g8f6 g1f3 h4h6 d2d3 f6h5 f3h4 h6g5 "
               "h4f5 c7c6 g2g4 h5f6 h1g1 c6b5 h2h4 g5g6 h4h5 g6g5 d1f3 f6g8 c1f4 g5f6 b1c3 f8c5 "
               "c3d5 f6b2 f4d6 c5g1 e4e5 b2a1 f1e2 b8a6 f5g7 e8d8 f3f6 g8f6 d6e7",
         notes={34: "18.Bd6! White lets both rooks go.", 42: "22.Qf6+! The last sacrifice.",
                44: "23.Be7 mate."}),
    dict(event="Casual game", site="Paris Opera", round="?", date="1858", white="Morphy",
         black="Brunswick/Isouard", result="1-0",
         text="Paul Morphy played this game in a box at the Paris opera against the Duke of Brunswick "
              "and Count Isouard, who played together. White develops fast and opens lines. The "
              "finish 16.Qb8+ Nxb8 17.Rd8 mate shows the power of the rooks.",
         moves="e2e4 e7e5 g1f3 d7d6 d2d4 c8g4 d4e5 g4f3 d1f3 d6e5 f1c4 g8f6 f3b3 d8e7 b1c3 c7c6 "
               "c1g5 b7b5 c3b5 c6b5 c4b5 b8d7 e1c1 a8d8 d1d7 d8d7 h1d1 e7e6 b5d7 f6d7 b3b8 d7b8 d1d8",
         notes={18: "10.Nxb5! A piece for two pawns and open lines.", 30: "16.Qb8+! The queen "
                "clears the way for the rook.", 32: "17.Rd8 mate."}),
    dict(event="Casual game", site="Vienna", round="?", date="1910", white="Reti", black="Tartakower",
         result="1-0",
         text="A short game from Vienna. Black wins a pawn but lets White castle long with a big lead "
              "in development. The queen sacrifice 9.Qd8+ pulls the king out, a double check follows, "
              "and 11.Bd8 is mate.",
         moves="e2e4 c7c6 d2d4 d7d5 b1c3 d5e4 c3e4 g8f6 d1d3 e7e5 d4e5 d8a5 c1d2 a5e5 e1c1 f6e4 "
               "d3d8 e8d8 d2g5 d8c7 g5d8",
         notes={16: "9.Qd8+! Kxd8 is forced.", 20: "11.Bd8 mate."}),
]


def block(text):
    raw = text.encode("ascii")
    assert 0 not in raw and b"\n" not in raw and b"  " not in raw
    return u16(len(raw)) + raw


def make_games():
    records = []
    for g in GAMES:
        b, w, moves = run_game(g["moves"])
        assert in_check(b, w) and not legal(b, w)                     # every game ends in mate
        rec = b"".join(block(g[f]) for f in ("event", "site", "round", "date", "white", "black",
                                             "result", "text"))
        rec += u16(len(moves)) + b"".join(struct.pack("<I", m) for m in moves)
        rec += u16(len(g["notes"]))
        for ply in sorted(g["notes"]):
            assert ply < len(moves)
            rec += u16(ply) + block(g["notes"][ply])
        records.append(rec)
    out, pos = u16(len(records)), 2 + 2 * len(records)
    for r in records:
        out += u16(pos)
        pos += len(r)
    assert pos < 65536
    return out + b"".join(records)


# ---------------------------------------------------------------- the packs

# Minimal Smart Messaging tone: tempo 125, one A (1/8).
TONE = bytes.fromhex("024A3A4004000698E34C00")


def main():
    assert len(SP0) == 81 and len(SP1) == 152
    sp0, sp0_index = strings(SP0)
    sp1, sp1_index = strings(SP1)
    book, names = make_book()
    packs = {
        "s": make_s(),
        "d": pack([flat(8, 8, 0xFFFF), flat(176, 40, 0xF013), b"",
                   font(6, 4, 2, 1, 5, 3, 0, 1), font(10, 5, 2, 1, 8, 3, 1, 0), font(11, 6, 3, 1, 9, 4, 1, 0)]
                  + [TONE] * 11 + [sp1, sp1_index]),
        "d2": pack([make_tables(), book, names, make_quiz(), make_games(), sp0, sp0_index]),
        "b": pack([flat(4, 4, 0xF444), flat(4, 4, 0xF888)]),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in packs.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-3s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Writes every data file the game loads into src/main/resources/bin/.

    python3 tools/make_data.py

All numbers are big-endian as java.io.DataInputStream reads them. The layouts follow the readers
in src/main/java (GameState loadConfig / loadScene / loadGroups / loadKeyTable / loadQuestVars /
loadScriptBlocks / loadTextTable / loadStrings, GameMenu, TileMap, SpriteSet, Cell, GameData).
Images are plain single-colour (or transparent) placeholders; sound is one silent MIDI file.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin")


# ---------------------------------------------------------------- byte writers

class Out:
    def __init__(self):
        self.data = bytearray()

    def byte(self, v):
        self.data += struct.pack(">b", v)
        return self

    def bool(self, v):
        self.data += b"\x01" if v else b"\x00"
        return self

    def short(self, v):
        self.data += struct.pack(">h", v)
        return self

    def int(self, v):
        self.data += struct.pack(">i", v)
        return self

    def utf(self, s):
        # java modified UTF-8 (NUL as C0 80; the texts here stay within U+FFFF)
        b = bytearray()
        for ch in s:
            c = ord(ch)
            assert c <= 0xFFFF
            if 0 < c < 0x80:
                b.append(c)
            elif c < 0x800:
                b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
            else:
                b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
        self.short(len(b))
        self.data += b
        return self

    def raw(self, b):
        self.data += b
        return self

    def shorts(self, values):
        """short count, then the shorts"""
        self.short(len(values))
        for v in values:
            self.short(v)
        return self


def offset_table(out, blocks, count=True):
    """(short count,) int offsets of the blocks measured from the first one plus the end, the blocks"""
    if count:
        out.short(len(blocks))
    pos = 0
    for b in blocks:
        out.int(pos)
        pos += len(b)
    out.int(pos)
    for b in blocks:
        out.raw(b)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- PNG

def png(w, h, rgba, rects=()):
    """a w x h RGBA image of one colour (r, g, b, a; a = 0 is fully transparent), with the
    rectangles (x, y, w, h, colour) painted over it in order"""
    pix = [[bytes(rgba)] * w for _ in range(h)]
    for x0, y0, rw, rh, colour in rects:
        for y in range(y0, y0 + rh):
            pix[y][x0:x0 + rw] = [bytes(colour)] * rw
    raw = b"".join(b"\x00" + b"".join(row) for row in pix)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


CLEAR = (0, 0, 0, 0)


def rgb(v, a=255):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, a)


# ---------------------------------------------------------------- l1.bin (GameState.loadStrings)

OFFERS = [  # (description of offer actionCode 0..5, units it costs)
    ("Offer 0: potions are used automatically when HP runs low.", 2),
    ("Offer 1: mana potions are used automatically when MP runs low.", 2),
    ("Offer 2: revive on the spot after a defeat.", 2),
    ("Offer 3: unlock the maps after the first one.", 4),
    ("Offer 4: 800 money and one prize draw.", 2),
    ("Offer 5: double experience.", 2),
]


def make_l1():
    o = Out()
    # number and password sections: obvious placeholders only
    o.int(1).utf("00000")
    o.int(1).utf("PLACEHOLDER")
    o.int(1).utf("PLACEHOLDER")          # message text of the offer
    o.int(1).int(1)                      # message count
    o.int(len(OFFERS))
    for text, _ in OFFERS:
        o.utf(text)
    about = ["Placeholder game data.|Made by tools/make_data.py.|Nothing here is real.",
             "http://localhost/"] + [str(units) for _, units in OFFERS]
    o.int(len(about))
    for s in about:
        o.utf(s)
    o.bool(False)
    write("l1.bin", o.data)


# ---------------------------------------------------------------- questvar.bin (loadQuestVars)

def make_questvar():
    o = Out()
    kinds = [(10, 1), (11, 2)]  # system var 10 is saved with the game, 11 is cleared on each map
    o.short(len(kinds))
    for idx, kind in kinds:
        o.byte(idx).byte(kind)
    items = [(0, 1, "Quest item", "A placeholder quest item.")]
    o.short(len(items))
    for idx, rarity, a, b in items:
        o.byte(idx).byte(rarity).utf(a).utf(b)
    write("questvar.bin", o.data)


# ---------------------------------------------------------------- keyArray.bin (loadKeyTable)

def make_key_array():
    # one block: two rows of 1 x 4 ints (no consumer reads the table)
    block = Out().short(2).short(1).int(0).int(0).int(0).int(0).short(1).int(1).int(1).int(1).int(1).data
    write("keyArray.bin", offset_table(Out(), [block]).data)


# ---------------------------------------------------------------- plain images loaded by name

IMAGES = {  # name: (w, h, colour), loaded by GameUtil.loadImage(name) as /bin/<name>.png
    "logo": (120, 60, rgb(0x3060C0)),       # splash, centred on white
    "num": (75, 8, rgb(0xFFFFFF)),          # 5 x 8 digit strips: 15 cells '0'-'9' + - * % /
    "num1": (75, 8, rgb(0xFFFF00)),
    "shuzi": (75, 8, rgb(0xFFFFFF)),        # digitsImage (also GameMenu numberFont)
    "321": (64, 64, rgb(0xFFD000)),         # borderImage (GameMenu selectImage: 1-px border strips)
    "loading": (100, 10, rgb(0x40C040)),    # loading bar, darkened on the right as it fills
    "UI1": (120, 40, CLEAR),                # HUD left: transparent so HP/MP/EXP bars show
    "UI5": (60, 30, CLEAR),                 # HUD right: transparent (money, potion count)
    "num3": (75, 8, rgb(0xFFFFFF)),         # HUD digit strip
    "UI2": (66, 77, rgb(0x4080C0)),         # status screen (scene 19) icon atlas: regions up to 66 x 77
    "UI3": (32, 12, rgb(0x806040)),         # soft-key plates, bottom corners
    "UI4": (32, 12, rgb(0x806040)),
    "yao": (10, 10, rgb(0xE02020)),         # potion icon
}


def make_images():
    for name, (w, h, colour) in IMAGES.items():
        write(name + ".png", png(w, h, colour))


# ---------------------------------------------------------------- sound

def make_sound():
    # format 0 MIDI, one track holding only a tempo and the end of track: plays silence
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xff\x2f\x00"
    mid = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
           + b"MTrk" + struct.pack(">I", len(track)) + track)
    for n in (0, 7):
        write("sound%d.mid" % n, mid)


# ---------------------------------------------------------------- uidata_n73.bin / uires.bin (GameMenu)

class UiData:
    """sub-images and the frame table. A rect sub-image is {-1, 0, 0, 0, w, h}; a picture one is
    {uires id, x, y, w, h}. A frame is triples (sub-image, centre x, centre y) relative to the
    screen centre (88, 110); rects are cached in order, so their order is the index callers use."""

    def __init__(self):
        self.subs = []
        self.ids = {}

    def sub(self, values):
        key = tuple(values)
        if key not in self.ids:
            self.ids[key] = len(self.subs)
            self.subs.append(list(values))
        return self.ids[key]

    def rect(self, x, y, w, h):
        """a rect given by its top-left screen position"""
        return (self.sub([-1, 0, 0, 0, w, h]), x + w // 2 - 88, y + h // 2 - 110)

    def pic(self, image, w, h, x, y):
        return (self.sub([image, 0, 0, w, h]), x + w // 2 - 88, y + h // 2 - 110)


HIGHLIGHT = 0  # uires id of the highlight square
MENU_BG = 9    # uires id of the GameMenu state-0 background


def item_panel(ui):
    """buy panel (1/0/0) and bag panel (2/0/0): [0] bg, [1..24] icon slots, [25] name,
    [26] description, [27] price, [28] money; slot 20's height is the scroll default"""
    f = [ui.rect(4, 40, 168, 166)]
    for i in range(24):
        f.append(ui.rect(12 + (i % 6) * 26, 44 + (i // 6) * 24, 20, 20))
    f += [ui.rect(10, 140, 156, 16), ui.rect(10, 158, 156, 30), ui.rect(10, 192, 70, 10), ui.rect(96, 192, 70, 10)]
    return f


def make_ui():
    ui = UiData()
    dialog = [ui.rect(3, 170, 170, 46), ui.rect(4, 128, 36, 36)]
    status = [ui.rect(4, 4, 168, 212),
              ui.rect(60, 14, 40, 10), ui.rect(60, 30, 100, 10), ui.rect(60, 46, 100, 10), ui.rect(60, 62, 100, 10),
              ui.rect(60, 78, 100, 10), ui.rect(60, 94, 100, 10), ui.rect(60, 110, 100, 10)]
    status += [ui.rect(14 + i * 40, 140, 24, 24) for i in range(4)]
    status.append(ui.rect(12, 12, 36, 36))
    skills = [ui.rect(4, 4, 168, 212), ui.rect(10, 20, 156, 16), ui.rect(10, 40, 156, 16), ui.rect(10, 60, 156, 16),
              ui.rect(10, 90, 156, 60), ui.rect(10, 160, 156, 40)]
    toolbar = [[ui.rect(0, 0, 176, 30), ui.pic(HIGHLIGHT, 30, 24, 3 + i * 34, 3)] for i in range(5)]
    tabs = [[ui.rect(0, 0, 176, 30), ui.pic(HIGHLIGHT, 50, 24, 5 + i * 57, 3)] for i in range(3)]
    frames = [
        [[dialog, dialog, [ui.rect(28, 60, 120, 50)], [ui.rect(3, 90, 170, 46)]]],          # id 0: dialogs
        [[item_panel(ui)], [[ui.rect(38, 90, 100, 40), ui.rect(43, 100, 90, 16)]],          # id 1: shop
         [[ui.rect(38, 80, 100, 60), ui.rect(43, 86, 90, 16), ui.rect(68, 112, 40, 10)]]],
        [[item_panel(ui)], [status], [skills], [],                                         # id 2: in-game menu
         [[ui.rect(48, 90, 80, 40)], [ui.rect(48, 90, 80, 40)]], toolbar, tabs,
         [[ui.rect(13, 60, 150, 60)]]],
    ]
    o = Out()
    o.short(len(ui.subs))
    for s in ui.subs:
        o.shorts(s)
    o.short(len(frames))
    for states in frames:
        o.short(len(states))
        for fr in states:
            o.short(len(fr))
            for triples in fr:
                o.shorts([v for t in triples for v in t])
    write("uidata_n73.bin", o.data)

    pics = [(HIGHLIGHT, png(64, 24, rgb(0xFFD000, 160))), (MENU_BG, png(176, 220, rgb(0x102040)))]
    o = Out().short(15).short(len(pics))
    for pid, data in pics:
        o.short(pid).int(len(data)).raw(data)
    write("uires.bin", o.data)


# ---------------------------------------------------------------- sprite sets and cells (SpriteSet.read / Cell.read)

class Cells:
    """the cell part of an animation container: one plain PNG per (w, h, colour)"""

    def __init__(self):
        self.pngs = []
        self.ids = {}

    def get(self, w, h, colour):
        key = (w, h, colour)
        if key not in self.ids:
            self.ids[key] = len(self.pngs)
            self.pngs.append(png(w, h, colour))
        return self.ids[key]

    def encode(self):
        return [Out().int(len(p)).raw(p).data for p in self.pngs]


class Sprites:
    """one SpriteSet record: modules (cell regions), frames (pieces + box shorts), animations.
    Box shorts, relative to the origin (the feet): [0..3] body l,t,r,b, [4..7] attack l,t,r,b
    (all 0 = none), [8],[9] wall-grab point, [10],[11] anchor point, [12] root motion px per tick
    forward, [13] down, [14] velY set on entering the frame (Actor reads them)."""

    def __init__(self, cells):
        self.cells = cells
        self.modules = []
        self.frames = []
        self.anims = []

    def module(self, w, h, colour):
        m = (self.cells.get(w, h, colour), 0, 0, w, h)
        if m not in self.modules:
            self.modules.append(m)
        return self.modules.index(m)

    def frame(self, pieces, box=()):
        """pieces: (w, h, colour, dx, dy) rectangles, top-left at origin + (dx, dy)"""
        f = ([(self.module(w, h, c), dx, dy, 0) for w, h, c, dx, dy in pieces], list(box))
        if f not in self.frames:
            self.frames.append(f)
        return self.frames.index(f)

    def anim(self, steps):
        self.anims.append(steps)
        return len(self.anims) - 1

    def encode(self):
        o = Out().short(len(self.modules))
        for m in self.modules:
            for v in m:
                o.short(v)
        o.short(len(self.frames))
        for pieces, box in self.frames:
            o.byte(len(pieces))
            for mod, dx, dy, tr in pieces:
                o.short(mod).short(dx).short(dy).byte(tr)
            o.byte(len(box))
            for v in box:
                o.short(v)
        o.short(len(self.anims))
        for steps in self.anims:
            o.short(len(steps))
            for f, d in steps:
                o.short(f).short(d)
        return o.data


def body_set(cells, w, h, colour, anims, attack_anims=(), duration=6, anchor=None, show_strike=True, motion=None):
    """an actor standing on its feet: every animation shows the w x h rectangle; the attack
    animations have a second frame whose attack box reaches 24 px in front (drawn as a small
    white bar when show_strike). motion = {animation: (px per tick forward, velY set on its
    first frame in 1/256 px)} fills box [12] and [14] (Actor's root motion and jump impulse)."""
    s = Sprites(cells)
    body = [-(w // 2), -h, w - w // 2, 0]
    extra = [w - w // 2, -h] + (list(anchor) if anchor else [0, -h])
    look = [(w, h, colour, -(w // 2), -h)]
    bar = [(8, 4, rgb(0xFFFFFF), w - w // 2, -h // 2)] if show_strike else []
    attack = [w - w // 2, -h, w - w // 2 + 24, 0]
    motion = motion or {}
    for a in range(anims):
        root, impulse = motion.get(a, (0, 0))
        tail = [root, 0, impulse] if root or impulse else []
        first = s.frame(look, body + [0, 0, 0, 0] + extra + tail)
        if a in attack_anims:
            later = s.frame(look + bar, body + attack + extra + ([root] if root else []))
            s.anim([(first, duration // 2 or 1), (later, duration // 2 or 1)])
        else:
            s.anim([(first, duration)])
    return s


def centred_set(cells, sizes_colours, duration=4):
    """one animation per (w, h, colour), the rectangle centred on the origin (portraits, icons)"""
    s = Sprites(cells)
    for w, h, colour in sizes_colours:
        s.anim([(s.frame([(w, h, colour, -(w // 2), -(h // 2))]), duration)])
    return s


def container(sets, cells):
    """short setCount, short cellCount, int setOff[n+1], sets, int cellOff[m+1], cells"""
    set_blocks = [s.encode() for s in sets]
    cell_blocks = cells.encode()
    o = Out().short(len(set_blocks)).short(len(cell_blocks))
    offset_table(o, set_blocks, count=False)
    offset_table(o, cell_blocks, count=False)
    return o.data


# ---------------------------------------------------------------- tiles.bin / map.bin (TileMap)

# tile sheet 0: tile n of a layer (n > 0) is tile n-1 of the sheet, 16 x 16 each, in one row
SKY, GROUND, BLOCK, PLATFORM, LADDER, ROPE = 1, 2, 3, 4, 5, 6
# collision codes
EMPTY, SOLID, ONE_WAY, CLIMB_LADDER, CLIMB_ROPE = 0, 10, 17, 18, 19


def make_tiles():
    brown, grey, tan, yellow, rope = rgb(0x805020), rgb(0x808080), rgb(0xC0A060), rgb(0xE0C040), rgb(0xC08040)
    sheet = png(96, 16, CLEAR, [
        (0, 0, 16, 16, rgb(0x6090D0)),                                      # sky
        (16, 0, 16, 16, brown), (16, 0, 16, 3, rgb(0x40A040)),              # ground with grass
        (32, 0, 16, 16, grey),                                              # block
        (48, 0, 16, 4, tan),                                                # one-way platform
        (66, 0, 2, 16, yellow), (76, 0, 2, 16, yellow), (66, 3, 12, 2, yellow), (66, 11, 12, 2, yellow),  # ladder
        (87, 0, 2, 16, rope)])                                              # rope
    cells = [Out().int(len(sheet)).raw(sheet).data]
    write("tiles.bin", offset_table(Out(), cells).data)
    return len(cells)


class Map:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.back = [SKY] * (cols * rows)
        self.front = [0] * (cols * rows)
        self.coll = [EMPTY] * (cols * rows)

    def put(self, x, y, tile, code):
        i = y * self.cols + x
        self.front[i] = tile
        self.coll[i] = code

    def fill(self, x, y, w, h, tile, code):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.put(xx, yy, tile, code)

    def encode(self):
        o = Out().short(self.cols).short(self.rows).byte(2)
        for layer in (self.back, self.front):
            o.short(0)
            for t in layer:
                o.short(t)
        for c in self.coll:
            o.byte(c)
        return o.data


GROUND_ROW = 14          # top row of the ground; actors stand with their feet at y = 14 * 16
FEET = GROUND_ROW * 16


def base_map(cols, rows=16):
    m = Map(cols, rows)
    m.fill(0, GROUND_ROW, cols, rows - GROUND_ROW, GROUND, SOLID)
    m.fill(0, 0, 1, GROUND_ROW, BLOCK, SOLID)
    m.fill(cols - 1, 0, 1, GROUND_ROW, BLOCK, SOLID)
    return m


def add_course(m, x):
    """ladder up to a one-way platform, a rope, a second platform and a low wall, from column x"""
    m.fill(x, 8, 9, 1, PLATFORM, ONE_WAY)            # one-way platform, row 8, x .. x+8
    m.fill(x + 4, 8, 1, 6, LADDER, CLIMB_LADDER)     # ladder from the ground up through the platform
    m.fill(x + 12, 3, 1, 9, ROPE, CLIMB_ROPE)        # rope hanging from row 3 to row 11
    m.fill(x + 15, 12, 5, 1, PLATFORM, ONE_WAY)      # low one-way platform, row 12: 32 px up, within one jump
    m.fill(x + 22, 13, 2, 1, BLOCK, SOLID)           # low wall, one tile high
    return x + 26


def make_maps(maps):
    blocks = [m.encode() for m in maps]
    o = Out().short(len(blocks))
    pos = 2 + 4 * len(blocks)
    for b in blocks:
        o.int(pos)
        pos += len(b)
    for b in blocks:
        o.raw(b)
    write("map.bin", o.data)


# ---------------------------------------------------------------- scripts (script.bin) and scenes (scenes.bin)

# argument widths per condition id / conduct id, as GameState's conditionArgSizes / conductArgSizes
CONDITION_ARGS = [[2, 1, 2], [2, 1, 2], [2, 1, 2], [2], [2, 1, 2], [1, 1], [2, 2, 1, 2], [2, 2, 1], [2, 1, 2]]
CONDUCT_ARGS = [[2, 2, 2, 1], [2, 2, 2, 1], [1, 2, 2, 1], [2, 2, 2, 1], [2], [2, 1, 1, 1, 1], [2, 1, 2, 2],
                [1, 2, 2], [1, 2, 2], [1, 2, 2], [1, 2, 1, 2, 2], [2, 2, 1, 2], [2, 2, 1], [2, 1], [1], [2, 1, 2],
                [2, 1, 2], [1], [1], [1], [2, 2], [2, 2, 2], [1, 2], [2, 2, 2], [2], [2, 2], [2]]

# trigger kinds (byte 0 of a condition record)
NEAR, TALK, WON, LOST, AUTO, LEFT = 0, 1, 2, 3, 4, 5
# comparison ops
GT, GE, EQ, LE, LT, NE = 0, 1, 2, 3, 4, 5


def pack(code, args, widths):
    assert len(args) == len(widths[code]), (code, args)
    b = bytearray([code])
    for v, w in zip(args, widths[code]):
        b += (v & (1 << 8 * w) - 1).to_bytes(w, "big")
    return b


# conditions: (id, args...)
def c_task(i, op, v): return (0, i, op, v)          # task variable i
def c_prop(p, op, v): return (1, p, op, v)          # player property p
def c_sys(i, op, v): return (2, i, op, v)           # system variable i
def c_choice(text): return (3, text)                # text[text] (a number) == last dialog choice
def c_key(key): return (5, 0, key)                  # 0 confirm, 1 left, 2 right, 3 up, 4 down, 10 key 0, 99 always
def c_role_prop(r, p, op, v): return (6, r, p, op, v)
def c_role_state(r, s, which): return (7, r, s, which)


# conducts: (id, args...)
def role_state(r, state, action): return (0, r, state, action, 0)
def move(r, tx, ty, speed): return (1, r, tx, ty, speed)
def teleport(m, tx, ty, d): return (2, m, tx, ty, d)
def add_role(r, tx, ty, d): return (3, r, tx, ty, d)
def remove_role(r): return (4, r)
def role_action(r, a, mode, count, delay): return (5, r, a, mode, count, delay)
def role_prop(i, mode, v, r): return (6, i, mode, v, r)                  # mode 1 set, 0 add
def dialog(box, speaker, day, face, text): return (10, box, speaker, day, face, text)
def make_tiles_at(tx, ty, n, status): return (11, tx, ty, n, status)
def clear_tiles_at(tx, ty, n): return (12, tx, ty, n)
def validity(r, v): return (13, r, v)
def scene(state): return (14, state)
def task(i, mode, v): return (15, i, mode, v)                            # mode 0 add, else set
def sysvar(i, mode, v): return (16, i, mode, v)
def face(r, f): return (20, r, f)
def screen(kind, v): return (22, kind, v)
def pan(tx, ty, speed): return (23, tx, ty, speed)
def follow(r): return (24, r)
def pan_to(r, speed): return (25, r, speed)
def pause(ms): return (26, ms)


def encode_script(entries):
    """entries: (trigger, [conditions], [conducts]); short E, E condition records, E conduct records"""
    o = Out().short(len(entries))
    for trigger, conds, _ in entries:
        b = bytearray([trigger, len(conds)])
        for c in conds:
            b += pack(c[0], c[1:], CONDITION_ARGS)
        o.int(len(b) - 2).raw(b)
    for _, _, conducts in entries:
        b = bytearray([len(conducts)])
        for c in conducts:
            b += pack(c[0], c[1:], CONDUCT_ARGS)
        o.int(len(b) - 1).raw(b)
    return o.data


class Scene:
    """one map: its actor records, scripts, texts and cut-scene groups"""

    def __init__(self, index, sets):
        self.index = index
        self.sets = sets            # sprite-set ids this map needs (config.bin)
        self.actors = []
        self.scripts = []
        self.texts = []
        self.groups = []
        self.notes = []             # (actor id, tile x, what, keys) for data.md

    def text(self, s, signs=()):
        for i, (t, sg) in enumerate(self.texts):
            if t == s and sg == list(signs):
                return i
        self.texts.append((s, list(signs)))
        return len(self.texts) - 1

    def script(self, entries):
        self.scripts.append(entries)
        return len(self.scripts) - 1

    def actor(self, kind, tx, feet=FEET, speed=0, status=8, direction=0, script=-1, depth=1, hp=0, action=0,
              box=(0, 0, 0, 0), attr=0, params=(), note=None):
        """record (Actor.activate): [0] type [1] speed of a spawned copy (px per tick) [2] status bits
        (2 not auto-activated, 8 visible) [3] direction (<0 left) [4] script [5] depth [6] hp [7] action
        [8] x px [9] y px (feet) [10..13] activation box [14] attributes [15..] params (readParam 0x400F+n).
        The sprite set is config roleSpriteIds[type]."""
        rec = [kind, speed, status, direction, script, depth, hp, action, tx * 16 + 8, feet] + list(box) + [attr] \
            + list(params)
        self.actors.append(rec)
        if note:
            self.notes.append((len(self.actors) - 1, tx, note))
        return len(self.actors) - 1

    def group(self, length, members):
        """members: (actor id, [(frame, action (-1 keep), x px, y px, direction (-1, 1; 0 keep),
        flags (1 hidden, 2 snap the camera))...]) -- the 9-byte keys Actor.updateScripted plays"""
        self.groups.append((length, members))

    def encode_scene(self):
        o = Out().short(0).short(-1).int(1).short(0).short(len(self.actors))
        pos = 0
        for rec in self.actors:
            o.int(pos)
            pos += 2 * len(rec)
        o.int(pos)
        for rec in self.actors:
            for v in rec:
                o.short(v)
        o.byte(len(self.groups))
        for length, members in self.groups:
            o.short(length).byte(len(members))
            for actor_id, keys in members:
                o.short(actor_id).byte(len(keys))
                for frame, action, x, y, direction, flags in keys:
                    o.short(frame).byte(action).short(x).short(y).byte(direction).byte(flags)
        return o.data

    def encode_scripts(self):
        o = Out().short(len(self.scripts))
        for entries in self.scripts:
            o.raw(encode_script(entries))
        return o.data

    def encode_texts(self):
        o = Out().short(len(self.texts))
        for s, signs in self.texts:
            assert len(signs) % 3 == 0
            o.shorts(signs).utf(s)
        return o.data


# ---------------------------------------------------------------- content

# role types (scene record [0]); 0 is the hero; types without a class of their own are BaseScreen
HERO_T, NPC_T, ZONE_T, EFFECT_T, PROP_T, NPC2_T, SCENE_T = 0, 3, 4, 6, 7, 8, 10
TYPE_COUNT = 120
# Actor.spawn(id) copies scene role id, so spawned things are hidden template roles (status 2 | 8);
# "MONEY" and "SHOT" in class parameters stand for the template ids
SKILL_SHOT = 1                 # on every map: the hero's skill shot (stats[9], from the sword's bonus)
MONEY, SHOT = 2, 3             # on map 0: the money drop and the enemy shot

# the 19 classes of unnamed/: (class, type id, colour, w, h, animations, attack animations, params [15..], hittable)
# (type ids: design/actor.md section 4; params: readParam(0x400F + n) = record [15 + n])
CLASSES = [
    ("IntroScene", 35, 0x9060C0, 16, 24, 3, (), [], False),
    ("TimedTrigger", 118, 0x60C0C0, 16, 16, 2, (), [], False),
    # params: mode 0, no actor to follow, wait for key bit 14 (the 5 key), GameTables.pickupMessages[0]
    ("ItemPickup", 37, 0xC0C060, 12, 12, 9, (), [0, -1, 14, 0], False),
    # params: -, speed 1 px, distance 64 px, direction 3 (right)
    ("PatrolMover", 12, 0xA08060, 48, 8, 2, (), [0, 1, 64, 3], False),
    # params: ticks seen before it crumbles, ticks before it comes back
    ("PhaseTimer", 13, 0xB0B0B0, 48, 16, 3, (), [20, 60], False),
    # params: hit points, spawned role (the money template), spawn count
    ("Launcher", 40, 0x906030, 16, 16, 6, (), [1, "MONEY", 2], False),
    # params: kind 1 (consumable), item id 0, not falling, no pickup animation
    ("RewardGiver", 29, 0xFF80C0, 10, 10, 4, (), [1, 0, 0, 0], False),
    ("MoneyDrop", 108, 0xFFE000, 8, 8, 2, (), [50], False),
    ("WanderChase", 119, 0x00E0E0, 8, 8, 2, (), [], False),
    # params: damage of the three tiers (animation 0, 1, 2)
    ("ProximityTrigger", 89, 0xFFFFFF, 12, 6, 3, (0, 1, 2), [10, 20, 30], False),
    # params: damage (dealt by the attack box of animation 0, through BaseScreen.trackPlayer)
    ("RegionEnterTrigger", 104, 0xFF00FF, 8, 8, 2, (0,), [5], False),
    ("RegionLeaveTrigger", 105, 0xFF8000, 8, 8, 2, (0,), [5], False),
    # params: period, damage, repeats
    ("ShooterEnemy", 109, 0xA0A0A0, 16, 16, 3, (2,), [40, 5, 2], False),
    # params: hp, attack, speed, range, touch damage, think period, exp, defence, money, dropped role
    ("MainScreen", 43, 0xC04040, 20, 28, 6, (4,), [30, 5, 1, 40, 5, 30, 10, 2, 20, "MONEY"], True),
    # params: attack, hp, speed, range, exp, defence, role spawned on death, money
    ("ChaserEnemy", 21, 0xC06000, 20, 28, 9, (4,), [5, 30, 1, 40, 10, 2, "MONEY", 15], True),
    # params: shot role, hp, -, far range, near range, attack, touch damage, exp, defence, money, death spawn
    ("EliteEnemy", 26, 0x800080, 20, 32, 8, (4, 5), ["SHOT", 40, 0, 80, 30, 6, 5, 20, 3, 30, "MONEY"], True),
    # params: hp, attack, attack range, wake range, fire chance %, walk speed, touch damage, shot role,
    #         exp, defence, money, dropped role, respawn delay
    ("EnemyShooter", 42, 0x4040C0, 20, 28, 5, (3,), [20, 4, 100, 120, 30, 1, 4, "SHOT", 10, 1, 10, "MONEY", 200], True),
    # params: hp, attack, -, attack range, -, touch damage, exp, money, defence, role spawned on death
    ("BossAi", 5, 0x400000, 32, 40, 6, (4,), [100, 8, 0, 40, 0, 8, 100, 100, 5, "MONEY"], True),
    ("IdleEnemy", 34, 0x604020, 24, 40, 2, (), [], False),
]

HERO_ANIMS = 40      # FrameTables uses animation ids up to 37 (plus the weapon variant)
JUMP = -2048         # velY (1/256 px) on the first frame of a jump
# animations that move by themselves: {animation: (px per tick forward, jump impulse)}
HERO_MOTION = {1: (2, 0), 12: (2, JUMP), 13: (2, 0), 14: (0, JUMP)}   # walk (FrameTables [1][0]); jumps ([5][1], [5][3]); cross jump forward ([5][1], [5][2])
HERO_MOTION.update({17: (0, JUMP), 18: (2, JUMP)})   # air moves of skill slot stats[17]: leap up ([5][12]), forward ([5][13])
MOTION = {"BossAi": {2: (1, 0)}, "EliteEnemy": {2: (1, 0)}, "ChaserEnemy": {5: (0, JUMP)},
          "ProximityTrigger": {0: (4, 0), 1: (4, 0), 2: (4, 0)}}
SHOOTING = {"EliteEnemy": 5, "EnemyShooter": 3}     # the animation that fires the shot (state 3, state 2)
PUBLIC_LOOKS = [(24, 24, rgb(0xE03030)), (24, 24, rgb(0x30C030))] + \
    [(14, 14, rgb(c)) for c in (0xFF4040, 0x4040FF, 0xFF40FF, 0xFFFF40, 0x40FFFF, 0xC0C0C0, 0x808040, 0x40C080)]


def make_sprite_sets():
    """animation.bin. Returns (set id by name, set count, cell count, roleSpriteIds per type)."""
    cells = Cells()
    sets, ids = [], {}

    def add(name, s):
        ids[name] = len(sets)
        sets.append(s)

    # animation k of PUBLIC = portrait / icon k+1 (0 hero, 1 NPC, 2.. items)
    add("PUBLIC", centred_set(cells, PUBLIC_LOOKS))
    # every hero animation has two frames; the second carries the attack box
    add("HERO", body_set(cells, 16, 32, rgb(0xE03030), HERO_ANIMS, range(HERO_ANIMS), duration=6, show_strike=False,
                         motion=HERO_MOTION))
    s = Sprites(cells)
    f = [s.frame([(12, 12, rgb(0xFFFF80, 200), -6, -30)]), s.frame([(16, 16, rgb(0xFFFF80, 160), -8, -32)])]
    for _ in range(9):
        s.anim([(f[0], 2), (f[1], 2), (f[0], 2)])
    add("EFFECT", s)
    add("NPC", body_set(cells, 16, 32, rgb(0x30C030), 8))
    add("ZONE", body_set(cells, 4, 24, rgb(0xD0D0D0), 8))
    add("PROP", body_set(cells, 16, 16, rgb(0x6080A0), 4))
    # map 1's own NPC look: a set map 0 lacks, so entering map 1 reads animation.bin again
    add("NPC2", body_set(cells, 16, 32, rgb(0x30A0A0), 8))
    for name, kind, colour, w, h, anims, attacks, _, _ in CLASSES:
        add(name, body_set(cells, w, h, rgb(colour), anims, attacks, motion=MOTION.get(name)))
        if name in SHOOTING:
            # the shot leaves the bottom of the attack box (Actor.spawn(..., tmpBox[3])): the white bar, off the ground
            s, a = sets[-1], SHOOTING[name]
            pieces, box = s.frames[s.anims[a][1][0]]
            s.frames.append((pieces, box[:7] + [-h // 2 + 4] + box[8:]))
            s.anims[a] = [s.anims[a][0], (len(s.frames) - 1, s.anims[a][1][1])]
    write("animation.bin", container(sets, cells))

    link = [-1] * TYPE_COUNT
    for name, kind in (("HERO", HERO_T), ("NPC", NPC_T), ("ZONE", ZONE_T), ("EFFECT", EFFECT_T), ("PROP", PROP_T),
                       ("NPC2", NPC2_T), ("ZONE", SCENE_T)):
        link[kind] = ids[name]
    for c in CLASSES:
        link[c[1]] = ids[c[0]]
    for kind in (30, 31, 32, 33):
        link[kind] = ids["RewardGiver"]
    link[106], link[107] = ids["EnemyShooter"], ids["MainScreen"]
    return ids, len(sets), len(cells.pngs), link


def make_title():
    """animation1.bin: set 0 = main menu (animation 0, frame k = cursor on item k), set 1 = intro"""
    cells = Cells()
    menu = Sprites(cells)
    frames = []
    for k in range(6):
        pieces = [(120, 12, rgb(0x405070), -60, -48 + 16 * i) for i in range(6)]
        pieces.append((120, 12, rgb(0xFFD000), -60, -48 + 16 * k))
        frames.append(menu.frame(pieces))
    menu.anim([(f, 1) for f in frames])
    intro = Sprites(cells)
    splash = intro.frame([(176, 220, rgb(0x000040), -88, -110), (100, 20, rgb(0x3060C0), -50, -90)])
    backdrop = intro.frame([(176, 220, rgb(0x000040), -88, -110), (100, 20, rgb(0x3060C0), -50, -100)])
    intro.anim([(splash, 10), (backdrop, 10)])
    intro.anim([(backdrop, 30)])
    write("animation1.bin", container([menu, intro], cells))
    return 2, len(cells.pngs)


def make_config(scenes, scene_offsets, public_set, set_count, tile_cells, sprite_cells, link, hittable, cancel_types):
    o = Out().byte(len(scenes))
    for off in scene_offsets:
        o.int(off)
    o.short(public_set).short(set_count).short(tile_cells).short(sprite_cells)
    for sc in scenes:
        o.shorts(sc.sets)
    o.byte(TYPE_COUNT)
    for t in range(TYPE_COUNT):
        # roleSpriteIds = sprite set of the type (GameState.roleSpriteIds[6] is the hero's effect set), roleTypes
        # (10: conduct 3 on such a role starts its cut-scene), linkType, roleFlags (1: the hero's
        # attacks hit it), linkFlag
        o.short(link[t]).short(10 if t in cancel_types else 0).byte(0).byte(1 if t in hittable else 0).byte(0)
    write("config.bin", o.data)


# ---------------------------------------------------------------- gamedata.bin (GameData.init)

EQUIPMENT = [  # name, desc, icon, price, slot type, required level, bonus (stats index: value)
    ("Wood sword", "A plain practice sword.", 3, 50, 0, 1, {4: 5, 8: 1, 9: SKILL_SHOT + 1}),
    ("Iron sword", "A heavier sword.", 3, 200, 0, 2, {4: 10, 8: 1, 9: SKILL_SHOT + 1}),
    ("Leather coat", "Light armour.", 4, 120, 1, 1, {5: 4}),
    ("Cap", "A simple cap.", 5, 80, 3, 1, {5: 2}),
    ("Ring", "A ring that adds mana.", 6, 150, 4, 1, {3: 10}),
    ("Boots", "Walking boots.", 7, 90, 2, 1, {5: 1}),
]
CONSUMABLES = [  # name, desc, icon, price, type (0 normal, 1 quest), bonus
    ("Potion", "Restores 50 HP.", 8, 20, 0, {0: 50}),
    ("Ether", "Restores 30 MP.", 9, 30, 0, {2: 30}),
    ("Big potion", "Restores 150 HP.", 8, 60, 0, {0: 150}),
    ("Elixir", "Restores HP and MP.", 9, 120, 0, {0: 100, 2: 50}),
    ("Old key", "A quest item.", 10, 0, 1, {}),
]
SKILLS = [  # name, desc, icon, price, type, bonus
    ("Spark", "A small magic shot (level 1).", 3, 0, 0, {}),
    ("Spark+", "A small magic shot (level 2).", 3, 0, 0, {}),
    ("Air step", "In a jump: up, forward or back leaps again (slot stats[17]).", 4, 0, 0, {}),
    ("Low slash", "Crouched: forward strikes a second time (slot stats[18]).", 5, 0, 0, {}),
    ("Flight", "Key 9: fly with the arrows while MP lasts (slot stats[19]).", 6, 0, 0, {}),
]


def bonus_list(b):
    out = [0] * (max(b) + 1 if b else 0)
    for k, v in b.items():
        out[k] = v
    return out


def make_gamedata():
    def table(o, rows):
        o.short(len(rows))
        for r in rows:
            o.shorts(r)

    o = Out()
    table(o, [[10, 1, 10]])                                   # baseStats: stats[28], start level, stats[26]
    o.short(1)                                                # growth of hero 0: stat i = (a L^3 + b L^2 + c L + d) / 100
    table(o, [[0, 0, 0, 0], [0, 0, 2000, 10000], [0, 0, 0, 0], [0, 0, 500, 3000],
              [0, 0, 200, 1000], [0, 0, 100, 500], [0, 0, 0, 0], [0, 5000, 0, 0]])
    # skillTable: skill 0 = definition 0, then 1; skills 1..3 (GameMenu rows of the slots stats[17..19]) = 2, 3, 4
    table(o, [[0, 1], [2], [3], [4]])
    table(o, [[0, 1, 2, 1, 3, 1, 4, 3]])                      # skillUnlocks: skills 0, 2, 3 at level 1, 4 at level 3
    table(o, [[0, -1, -1, -1, -1]])                           # startEquips: wood sword
    table(o, [[0, 3, 1, 2]])                                  # startItems: 3 potions, 2 ethers
    table(o, [[0, 1], [0, 1, 2, 3, 4, 5]])                    # equipment prize pools (row 1 is used)
    table(o, [[0], [0, 1, 2, 3]])                             # consumable prize pools (row 1 is used)
    o.shorts([0x1000, 0x1001, 0x1002, 0x1003, 0x0001, 0x0002])  # shop: kind << 12 | id
    o.short(len(EQUIPMENT))
    for name, desc, icon, price, slot, level, bonus in EQUIPMENT:
        o.utf(name).utf(desc).short(icon).short(price).short(slot).shorts([0, 0, level]).shorts(bonus_list(bonus))
    o.short(len(CONSUMABLES))
    for name, desc, icon, price, kind, bonus in CONSUMABLES:
        o.utf(name).utf(desc).short(icon).short(price).short(kind).shorts([0, 0, 0]).shorts(bonus_list(bonus))
    o.short(len(SKILLS))
    for name, desc, icon, price, kind, bonus in SKILLS:
        o.utf(name).utf(desc).short(icon).short(price).short(kind).shorts([0, 0, 0]).shorts(bonus_list(bonus))
    write("gamedata.bin", o.data)


# ---------------------------------------------------------------- the two maps

NPC_FACE, HERO_FACE = 2, 1     # dialog face = PUBLIC animation + 1 (0 = no portrait)
STEP = 7                       # tiles between script stations: their 48-px "near" zones never overlap
MAP0_COLS = 310


def talk_npc(sc, tx, note, conducts, entries=(), kind=NPC_T, status=8):
    """an NPC whose script runs conducts(its id) when the hero talks to it (5 key while near)"""
    me = len(sc.actors)
    script = sc.script([(TALK, [], conducts(me))] + list(entries))
    return sc.actor(kind, tx, status=status, script=script, hp=1, note=note)


def templates(sc, *names):
    for name in names:
        c = [c for c in CLASSES if c[0] == name][0]
        sc.actor(c[1], 1, feet=FEET - 24, speed=4, status=2 | 8, params=resolve(c[7]),
                 note="hidden template: spawned copies of %s" % name)


def resolve(params):
    return [{"MONEY": MONEY, "SHOT": SHOT}.get(p, p) for p in params]


def build_map0(ids):
    sc = Scene(0, sorted(i for n, i in ids.items() if n != "NPC2"))
    m = base_map(MAP0_COLS)
    T = sc.text
    sc.actor(HERO_T, 3, status=4 | 8, params=[0], note="the hero (start)")
    templates(sc, "ProximityTrigger", "MoneyDrop", "RegionEnterTrigger")
    xs = iter(range(8, 8 + 40 * STEP, STEP))

    # talk dialog with portraits: box 0 (NPC portrait, text with a colour sign), then box 1 (hero portrait)
    hello = "Hello! I am the talk NPC. Red words use a colour sign."
    p = hello.index("Red")
    talk_npc(sc, next(xs), "talk dialog, NPC portrait then hero portrait (box 0, box 1)", lambda me: [
        dialog(0, me, 0, NPC_FACE, T(hello, [p, 1, 3, p + 9, 1, -1])),
        dialog(1, 0, 1, HERO_FACE, T("Hero: nice to meet you. (box 1 pages on by itself)"))])

    # choice dialog; the answer drives condition 3 of two automatic entries
    ask = "Pick a number:" + "One" + "Two"
    a, b = len("Pick a number:"), len("Pick a number:One")
    me = len(sc.actors)
    talk_npc(sc, next(xs), "choice dialog (box 2, up/down + 5); the answer selects the reply (condition 3)",
             lambda me: [dialog(2, me, 0, 0, T(ask, [a, 0, 0, b, 0, 0]))], entries=[
                 (AUTO, [c_choice(T("1"))], [dialog(0, me, 0, NPC_FACE, T("You picked one.")), task(2, 1, 1)]),
                 (AUTO, [c_choice(T("2"))], [dialog(0, me, 0, NPC_FACE, T("You picked two.")), task(2, 1, 2)])])

    # narration post: runs once when the hero comes near; sets task and system variables
    post = sc.script([
        (NEAR, [c_task(1, EQ, 0)], [dialog(3, -1, 0, 0, T("Narration: walking past this post set task variable 1 "
                                                          "and system variables 10 and 11.")),
                                    task(1, 1, 1), sysvar(10, 1, 5), sysvar(11, 0, 1)]),
        (TALK, [c_task(1, EQ, 1), c_sys(10, EQ, 5)], [dialog(3, -1, 0, 0, T("Task variable 1 is 1 and system "
                                                                          "variable 10 is 5."))]),
        (LEFT, [c_task(1, EQ, 1), c_task(4, EQ, 0)], [task(4, 1, 1), dialog(3, -1, 0, 0, T("You left the post."))])])
    sc.actor(ZONE_T, next(xs), script=post,
             note="narration post: near = narration once (task 1, system 10/11), 5 = variables check, leaving = text")

    # role move, action, state, property, face mark, validity
    x = next(xs)
    talk_npc(sc, x, "moves right and back, plays action 1, gives the hero 100 money (property 6)", lambda me: [
        move(me, x + 2, 13, 2), pause(1400), role_action(me, 1, 0, 1, 1), role_state(me, 0, 0),
        role_prop(6, 0, 100, 0), face(me, 1), validity(me, 0), validity(me, 1), move(me, x, 13, 2), pause(1400),
        dialog(0, me, 0, NPC_FACE, T("I walked, played an action and gave you 100 money."))])

    # tile changes: the first talk makes a solid tile two tiles to the right, the next removes it
    x = next(xs)
    me = len(sc.actors)
    tiles = sc.script([
        (TALK, [c_task(3, EQ, 0)], [make_tiles_at(x + 2, 13, 1, SOLID), task(3, 1, 1),
                                    dialog(0, me, 0, NPC_FACE, T("A solid tile is now two tiles to my right."))]),
        (TALK, [c_task(3, EQ, 1)], [clear_tiles_at(x + 2, 13, 1), task(3, 1, 0),
                                    dialog(0, me, 0, NPC_FACE, T("The solid tile is gone again."))])])
    sc.actor(NPC_T, x, script=tiles, hp=1, note="tile change: 5 makes a solid tile at x+2, 5 again clears it")

    # camera: pan to a point, pan back to the NPC, follow the NPC, follow the hero
    x = next(xs)
    talk_npc(sc, x, "camera pan to a point, pause, pan to the NPC, follow NPC, follow hero", lambda me: [
        pan(x + 12, 6, 8), pause(700), pan_to(me, 8), follow(me), pause(350), follow(0),
        dialog(0, me, 0, NPC_FACE, T("The camera panned away and came back."))])

    # screen effects: fade out and in, shake, letterbox in and out, transitions
    talk_npc(sc, next(xs), "fade out/in, shake, letterbox, transition (conduct 22), pauses (26)", lambda me: [
        screen(4, 4), pause(1400), screen(5, 4), pause(1400), screen(0, 3), screen(1, 700), pause(700),
        screen(2, 0), pause(1400), screen(2, 1), screen(3, 1), screen(3, 0),
        dialog(0, me, 0, NPC_FACE, T("Fade, shake and letterbox are done."))])

    # cut-scene: conduct 3 on the scene actor (a type with roleTypes 10) enters scene 14 and plays group 0
    x = next(xs)
    director = len(sc.actors)
    scene_actor, cast = director + 1, director + 2
    talk_npc(sc, x, "cut-scene: conduct 3 on the scene actor -> scene 14 plays group 0, then a dialog", lambda me: [
        dialog(0, me, 0, NPC_FACE, T("Watch the cut-scene.")), add_role(scene_actor, x + 2, 13, 0),
        dialog(0, me, 0, NPC_FACE, T("That was cut-scene group 0."))])
    sc.actor(SCENE_T, x + 2, status=2, params=[0], note="scene actor (group 0 leader, mode 0: letterbox, camera on it)")
    sc.actor(NPC_T, x + 4, status=2 | 8, note="cut-scene cast member (group 0)")
    px = (x + 2) * 16 + 8
    sc.group(60, [(scene_actor, [(0, -1, px, FEET, 0, 1), (30, -1, px + 48, FEET, 0, 1), (59, -1, px + 96, FEET, 0, 1)]),
                  (cast, [(0, 0, px + 32, FEET, -1, 0), (20, 1, px + 64, FEET, 1, 0), (40, 0, px + 96, FEET, -1, 0)])])

    # add and remove a role
    x = next(xs)
    hidden = len(sc.actors) + 1
    talk_npc(sc, x, "adds a hidden NPC next to itself (conduct 3) and removes it again (conduct 4)", lambda me: [
        add_role(hidden, x + 2, 13, 1), pause(1400), remove_role(hidden),
        dialog(0, me, 0, NPC_FACE, T("Someone appeared and left."))])
    sc.actor(NPC_T, x + 2, status=2 | 8, note="hidden NPC (added by the previous one)")

    # conditions on properties, role state, key and system variable
    me = len(sc.actors)
    checks = sc.script([
        (TALK, [c_prop(16, GE, 1), c_role_prop(0, 0, GT, 0), c_role_state(me, 0, 0), c_key(99), c_sys(10, EQ, 5)],
         [dialog(0, me, 0, NPC_FACE, T("All conditions hold: level, HP, my state, key and system variable 10."))]),
        (TALK, [c_sys(10, NE, 5)],
         [dialog(0, me, 0, NPC_FACE, T("System variable 10 is not 5 yet: visit the narration post first."))])])
    sc.actor(NPC_T, next(xs), script=checks, hp=1, note="conditions 1, 2, 5, 6, 7 (pass after the narration post)")

    # the shop through system variables 43/44
    talk_npc(sc, next(xs), "buy shop (system vars 43=1, 44=0)", lambda me: [sysvar(43, 1, 1), sysvar(44, 1, 0)])
    talk_npc(sc, next(xs), "bag / sell panel (system vars 43=1, 44=1)", lambda me: [sysvar(43, 1, 1), sysvar(44, 1, 1)])

    # conduct 14 into the scenes only data can enter
    for state, what in ((7, "scene 7, the ending (right soft key: title)"), (8, "scene 8, the continue prompt"),
                        (16, "scene 16, the shop panel"), (17, "scene 17, the map overview (left/right scroll)"),
                        (18, "scene 18, the save point (soft keys: back)"), (19, "scene 19, the status screen")):
        talk_npc(sc, next(xs), "conduct 14 -> " + what, lambda me, s=state, w=what: [
            dialog(0, me, 0, NPC_FACE, T("Next: " + w + ".")), scene(s)])

    # teleports, then the climbing course
    tp = next(xs)
    talk_npc(sc, next(xs), "teleport to map 1 (coming back hits the purchase gate, scene 99)", lambda me: [
        dialog(0, me, 0, NPC_FACE, T("Off to map 1. Leaving map 1 asks for the map unlock.")),
        teleport(1, 3, 13, 0)])
    course = next(xs)
    actors_x = add_course(m, course) + 4
    talk_npc(sc, tp, "teleport within map 0 to the actor section (x=%d)" % actors_x,
             lambda me: [teleport(0, actors_x, 13, 0)])
    sc.notes.append((None, course, "terrain: ladder (x+4) to a one-way platform (row 8), rope (x+12), "
                                   "low one-way platform (x+15..19, row 12: one jump up), one-tile wall (x+22..23)"))

    # one actor of every class, and a generic one, after the course
    talk_npc(sc, actors_x - 3, "teleport back to the start", lambda me: [teleport(0, 4, 13, 0)])
    x = actors_x + 3
    last = {"IdleEnemy": 6, "BossAi": 12}      # after the sound prop: the door, then the boss ends the section
    for name, kind, colour, w, h, anims, attacks, params, _ in CLASSES:
        feet, box = FEET, (0, 0, 0, 0)
        if name == "PatrolMover":
            feet = FEET - 40
        elif name == "PhaseTimer":
            feet = FEET - 48
        elif name == "ItemPickup":
            box = (-24, -40, 24, 0)
        elif name in ("RegionEnterTrigger", "RegionLeaveTrigger", "WanderChase"):
            feet = FEET - 24
        if name == "ShooterEnemy":
            talk_npc(sc, x, "generic actor (BaseScreen) with a script: 5 = dialog", lambda me: [
                dialog(0, me, 0, NPC_FACE, T("I am a generic actor: BaseScreen ran my script."))], kind=PROP_T)
            x += 6
        sc.actor(kind, x + last.get(name, 0), feet=feet, box=box, params=resolve(params),
                 action=1 if name == "IntroScene" else 0,
                 note="%s (type %d)%s" % (name, kind, ", params " + str(resolve(params)) if params else ""))
        x += 0 if name in last else 8 if name == "PatrolMover" else 6
    assert x + last["BossAi"] < MAP0_COLS - 2, x
    sc.actor(118, x, action=1, note="TimedTrigger (type 118), action 1: plays sound 7 once when it comes into view")

    # next to the start (the last role, so the ids above stay): conduct 6 sets the hero's skill slots 17..19
    talk_npc(sc, 2, "skill teacher: conduct 6 sets the hero's skill slots 17, 18, 19 (air step, low slash, flight)",
             lambda me: [role_prop(17, 1, 1, 0), role_prop(18, 1, 2, 0), role_prop(19, 1, 3, 0),
                         dialog(0, me, 0, NPC_FACE, T("You learnt Air step, Low slash and Flight: see the skills tab."))])
    return sc, m


def build_map1(ids):
    sets = [ids[n] for n in ("PUBLIC", "HERO", "EFFECT", "NPC2", "PROP", "ZONE", "ProximityTrigger")]
    sc = Scene(1, sorted(sets))
    m = base_map(50)
    add_course(m, 20)
    sc.actor(HERO_T, 3, status=4 | 8, params=[0], note="the hero (arrival)")
    templates(sc, "ProximityTrigger")
    talk_npc(sc, 8, "talk dialog on map 1", lambda me: [dialog(0, me, 0, NPC_FACE, sc.text("Welcome to map 1."))],
             kind=NPC2_T)
    talk_npc(sc, 15, "teleport back to map 0: map 1 is locked, so the purchase gate (scene 99) opens", lambda me: [
        teleport(0, 4, 13, 0)], kind=NPC2_T)
    sc.actor(PROP_T, 18, note="generic actor")
    # a scene actor that comes into view by itself plays group 0 in play (scene 4): left soft key fast-forwards
    leader = sc.actor(SCENE_T, 47, params=[0], note="scene actor in view: plays group 0 in play (left soft key skips)")
    cast = sc.actor(NPC2_T, 46, status=2 | 8, note="cut-scene cast member (group 0)")
    px = 47 * 16 + 8
    sc.group(90, [(leader, [(0, -1, px, FEET, 0, 1), (89, -1, px - 160, FEET, 0, 1)]),
                  (cast, [(0, 0, px - 16, FEET, -1, 0), (45, 1, px - 96, FEET, -1, 0), (89, 0, px - 176, FEET, 1, 0)])])
    return sc, m


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    make_l1()
    make_questvar()
    make_key_array()
    make_images()
    make_sound()
    make_ui()
    tile_cells = make_tiles()
    ids, set_count, sprite_cells, link = make_sprite_sets()
    title_sets, title_cells = make_title()
    # the title container must differ in both counts, or the map loader would keep its arrays
    assert set_count != title_sets and sprite_cells != title_cells and set_count <= 108

    scenes, maps = zip(build_map0(ids), build_map1(ids))
    make_maps(maps)
    for m in maps:
        assert m.cols >= 12 and m.rows >= 15 and -(-m.cols // 16) * -(-m.rows // 16) <= 64

    # script.bin: scripts section then texts section, one block per map
    o = Out()
    offset_table(o, [sc.encode_scripts() for sc in scenes])
    offset_table(o, [sc.encode_texts() for sc in scenes])
    write("script.bin", o.data)

    blocks = [sc.encode_scene() for sc in scenes]
    offsets, pos = [], 0
    for b in blocks:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    write("scenes.bin", b"".join(blocks))

    hittable = set(c[1] for c in CLASSES if c[8]) | {106, 107}
    make_config(scenes, offsets, ids["PUBLIC"], set_count, tile_cells, sprite_cells, link, hittable, {SCENE_T})
    make_gamedata()
    return scenes, ids


if __name__ == "__main__":
    import sys
    written = main()
    if "--list" in sys.argv:
        # where each actor sits, for testers: map, actor id, tile x (y px of the feet), what it does
        for sc in written[0]:
            for aid, tx, note in sc.notes:
                print("map %d  actor %-4s x=%-3d %s" % (sc.index, "-" if aid is None else aid, tx, note))

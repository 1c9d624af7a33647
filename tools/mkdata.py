#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, one file per numeric resource id, in the
form GameCanvas and GameRules read them (big-endian, as DataInputStream). Art is placeholder
shapes: coloured boxes. Run from the repository root: python3 tools/mkdata.py"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


class W:
    def __init__(self):
        self.b = bytearray()

    def pack(self, fmt, values):
        self.b += struct.pack('>%d%s' % (len(values), fmt), *values)
        return self

    def byte(self, *v):
        return self.pack('b', v)

    def ubyte(self, *v):
        return self.pack('B', v)

    def short(self, *v):
        return self.pack('h', v)

    def ushort(self, *v):
        return self.pack('H', v)

    def int(self, *v):
        return self.pack('i', v)

    def raw(self, data):
        self.b += data
        return self


def save(rid, w):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(bytes(w.b))


def table(rid, ids):
    save(rid, W().byte(len(ids)).int(*ids))


LEVEL_TABLE, ACTORS, TILES, LAYERS, TILESET, SPRITE_DATA, SPRITE_SETS = \
    622592359, 622592360, 622592361, 622592362, 622592375, 50332000, 50332001
W_TILES, H_TILES = 60, 28

# ---- level table: one row of 25 ints per level ----
rows = []
for lv in range(2):
    r = [0] * 25
    r[0] = lv            # tile file and layer files of the map
    r[1] = 1             # tile sets
    r[2] = lv            # tile set 622592375 + lv
    r[11] = 0            # the level actor file
    r[12] = 3            # layers: back, the band (collision), front
    r[13] = 1
    r[15:21] = [512, 1024, 1024, 1024, 1024, 1024]   # parallax x, y per layer
    rows.append(r)
w = W().byte(len(rows), 25)
for r in rows:
    w.int(*r)
save(LEVEL_TABLE, w)

# ---- tiles: image (1-based into the tile set), collision (1 solid, 2 one-way) ----
# 0 empty, 1 ground, 2 platform, 3 sky, 4 hill, 5 grass, 6 block
TILE_DEFS = [(0, 0), (1, 1), (2, 2), (3, 0), (4, 0), (5, 0), (6, 1)]
for lv in range(2):
    w = W().byte(0, 0, len(TILE_DEFS))
    for img, coll in TILE_DEFS:
        w.byte(img, coll, 0, 0)
    save(622592410 + lv, w)
table(TILES, [622592410, 622592411])

COLOURS = [
    [(0x70, 0x50, 0x30), (0x90, 0x90, 0x40), (0x50, 0x70, 0xc0), (0x40, 0x80, 0x50), (0x30, 0xb0, 0x30), (0x80, 0x40, 0x30)],
    [(0x50, 0x50, 0x60), (0xa0, 0x80, 0x50), (0x30, 0x20, 0x50), (0x50, 0x30, 0x70), (0x60, 0x90, 0x90), (0x60, 0x60, 0x80)],
]
for lv in range(2):
    w = W().byte(len(COLOURS[lv]))
    for c in COLOURS[lv]:
        w.ubyte(*c)
    save(TILESET + lv, w)

# ---- map layers ----
def grid(fill=0):
    return [[fill] * W_TILES for _ in range(H_TILES)]

def layers(lv):
    back, band, front = grid(3), grid(0), grid(0)
    for x in range(W_TILES):
        hill = 20 + (x * 7 + lv * 3) % 5
        for y in range(hill, H_TILES):
            back[y][x] = 4
        band[H_TILES - 1][x] = 1
        if x % 3 == lv:
            front[H_TILES - 2][x] = 5
    for y in range(H_TILES - 1):
        band[y][0] = band[y][W_TILES - 1] = 6
    plats = [(22, 8, 15), (17, 22, 29), (22, 44, 50)] if lv == 0 else [(22, 12, 20), (17, 30, 36), (12, 40, 46)]
    for y, a, b in plats:
        for x in range(a, b):
            band[y][x] = 2
    bx = 38 if lv == 0 else 24
    for y in (H_TILES - 4, H_TILES - 3, H_TILES - 2):
        band[y][bx] = band[y][bx + 1] = 6
    return [back, band, front]

for lv in range(2):
    for i, g in enumerate(layers(lv)):
        w = W().ushort(W_TILES, H_TILES)
        for row in g:
            w.byte(*row)
        save(622592420 + lv * 5 + i, w)
table(LAYERS, [622592420, 622592421, 622592422, 0, 0, 622592425, 622592426, 622592427])

# ---- the level's actors: one opponent (group 1) and the hero; groups 3, 6 and 7 empty ----
w = W().byte(0).byte(0).ushort(1, 1, 0, 0, 0, 0)
w.ubyte(0, 0, 0).byte(0, 1).ushort(260, 180)     # opponent: one point, its start
w.ushort(64, 180).ubyte(0)                      # hero x, y (pixels) and facing
save(622592400, w)
table(ACTORS, [622592400])

# ---- sprite sets: parts {type, w, h, colour}, frames [(part, x, y)], anims (loop, [(frame, ms)]) ----
class SpriteSet:
    def __init__(self):
        self.parts, self.frames, self.anims = [], [], {}

    def part(self, kind, w, h, colour=0):
        self.parts.append((kind, w, h, colour))
        return len(self.parts) - 1

    def frame(self, *placed):
        self.frames.append(placed)
        return len(self.frames) - 1

    def anim(self, aid, loop, *frames):
        self.anims[aid] = (loop, frames)

    def save(self, set_id, count):
        w = W().byte(len(self.parts))
        for kind, pw, ph, colour in self.parts:
            w.byte(kind).ubyte(pw, ph).int(colour)
        w.byte(len(self.frames))
        for f in self.frames:
            w.byte(len(f))
            for p, x, y in f:
                w.byte(p, x, y)
        w.byte(count)
        for a in range(count):
            loop, frames = self.anims.get(a, self.anims[-1])
            w.byte(1 if loop else 0).byte(len(frames))
            for fr, ms in frames:
                w.byte(fr).short(ms)
        save(SPRITE_SETS + set_id, w)


def fighter(colour, attack_kinds):
    """A 12x24 body; frames: stand, step, crouch, lying, and one per attack box kind."""
    s = SpriteSet()
    body = s.part(3, 12, 24)
    look = s.part(0, 12, 24, colour)
    head = s.part(0, 6, 6, 0xf0d0b0)
    low = s.part(0, 12, 12, colour)
    flat = s.part(0, 24, 8, colour)
    spawn = s.part(2, 2, 2)
    stand = s.frame((look, -6, -24), (head, -1, -22), (body, -6, -24))
    step = s.frame((look, -6, -23), (head, 0, -21), (body, -6, -24))
    crouch = s.frame((low, -6, -12), (head, -1, -10), (body, -6, -12))
    lying = s.frame((flat, -12, -8), (head, 8, -7))
    aim = s.frame((look, -6, -24), (head, -1, -22), (s.part(0, 8, 3, 0x202020), 6, -18), (spawn, 14, -18), (body, -6, -24))
    hits = {}
    for kind in attack_kinds:
        hits[kind] = s.frame((look, -6, -24), (head, 1, -22), (s.part(0, 14, 6, 0xffffff), 6, -18),
                             (s.part(kind, 14, 8), 6, -19), (body, -6, -24))
    return s, dict(stand=stand, step=step, crouch=crouch, lying=lying, aim=aim, hits=hits)


def once(f, ms):
    return (False, (f, ms))


# hero: sets 1 (every action) and 2 (the aim stance, anim 0)
hero, f = fighter(0x3070e0, (6, 4, 5, 10))
hero.anim(-1, True, (f['stand'], 400), (f['step'], 400))
for aid, loop, frames in [
        (0, False, [(f['stand'], 500), (f['step'], 500)]), (1, False, [(f['stand'], 150), (f['step'], 150)]),
        (2, True, [(f['step'], 200)]), (3, True, [(f['stand'], 200)]), (4, False, [(f['crouch'], 120)]),
        (5, False, [(f['crouch'], 300)]), (6, False, [(f['step'], 300)]), (7, False, [(f['crouch'], 300)]),
        (8, False, [(f['stand'], 80), (f['hits'][6], 120), (f['stand'], 100)]),
        (9, False, [(f['stand'], 80), (f['hits'][4], 120), (f['stand'], 100)]),
        (10, False, [(f['stand'], 80), (f['hits'][5], 160), (f['stand'], 120)]),
        (11, True, [(f['aim'], 150), (f['aim'], 150)]),
        (12, False, [(f['crouch'], 100), (f['hits'][10], 200), (f['stand'], 100)]),
        (13, False, [(f['crouch'], 300)]), (14, False, [(f['crouch'], 200), (f['lying'], 800)]),
        (15, False, [(f['crouch'], 200)]), (16, True, [(f['crouch'], 150), (f['lying'], 150)]),
        (17, False, [(f['crouch'], 200)]),
        (18, False, [(f['stand'], 60), (f['hits'][6], 100), (f['hits'][4], 100), (f['stand'], 100)])]:
    hero.anim(aid, loop, *frames)
hero.save(1, 19)
aim, f2 = fighter(0x3070e0, ())
aim.anim(-1, True, (f2['aim'], 300))
aim.save(2, 1)

# 3: hit effects (anims 0 and 1); 0: the target mark
fx = SpriteSet()
star, spark = fx.part(0, 8, 8, 0xffff60), fx.part(0, 4, 4, 0xffffff)
big, small = fx.frame((star, -4, -4)), fx.frame((spark, -2, -2))
fx.anim(0, False, (big, 80), (small, 80), (big, 80))
fx.anim(-1, False, (small, 80), (big, 60))
fx.save(3, 2)
mark = SpriteSet()
m = mark.part(0, 6, 3, 0xffff00)
mark.anim(-1, True, (mark.frame((m, -3, -8)), 250), (mark.frame((m, -3, -10)), 250))
mark.save(0, 1)

# opponents: sets 4 and 5, every animation id the AI and the hit reactions use
# the second opponent's attack (anim 20) has a kind 11 box, which the hero cannot guard
for set_id, colour, strike in ((4, 0xd03030, 4), (5, 0xa040c0, 11)):
    s, f = fighter(colour, (4, 5, strike))
    s.anim(-1, False, (f['stand'], 200), (f['step'], 200))
    for aid in (0, 22, 23, 24, 40):
        s.anim(aid, aid != 40, (f['stand'], 150), (f['step'], 150))
    s.anim(1, True, (f['stand'], 500), (f['step'], 500))
    for aid in (3, 5):
        s.anim(aid, True, (f['step'], 200))
    # hit reactions 16-19: not 6, 7, 9, 11, 12 or 14, which chooseAnimation lets play out
    for aid, ms in ((16, 300), (17, 400), (19, 400), (12, 200), (14, 200), (26, 300), (27, 300)):
        s.anim(aid, False, (f['crouch'], ms))
    s.anim(18, False, (f['lying'], 500))
    s.anim(11, False, (f['crouch'], 300), (f['lying'], 1200))
    for aid, kind in ((10, 4), (15, 5), (20, strike), (30, 4), (31, 5), (32, 4)):
        s.anim(aid, False, (f['crouch'], 500), (f['hits'][kind], 150), (f['stand'], 350))
    # 33, the charge: its box strikes on every other frame, so the charge reaches a hero in its way
    s.anim(33, True, (f['hits'][strike], 150), (f['stand'], 150))
    s.anim(21, False, (f['aim'], 300), (f['stand'], 300))
    s.save(set_id, 41)

# projectiles: 6 the hero's, 7 the opponents'; anim 0 flies, 1 fades, 2 bursts
for set_id, colour in ((6, 0x60e0ff), (7, 0xff8020)):
    s = SpriteSet()
    hit, look, burst = s.part(4, 6, 4), s.part(0, 6, 4, colour), s.part(0, 10, 10, colour)
    fly = s.frame((look, -3, -2), (hit, -3, -2))
    s.anim(0, True, (fly, 100))
    s.anim(1, False, (s.frame((s.part(0, 2, 2, colour), -1, -1)), 150))
    s.anim(-1, False, (s.frame((burst, -5, -5)), 100), (s.frame((look, -3, -2)), 100))
    s.save(set_id, 3)

# ---- 50332000: the tables GameCanvas.loadSpriteData reads ----
def entry(w, body):
    w.ushort(len(body.b)).raw(body.b)

def fields(w, values, kinds):
    for i, v in enumerate(values):
        {'b': w.byte, 'h': w.short, 'H': w.ushort, 'i': w.int}[kinds.get(i, 'i')](v)

sd = W()
# table 0: projectile templates (15 values)
T0 = {6: 'b', 7: 'b', 11: 'b', 12: 'b', 13: 'b', 8: 'H', 14: 'H'}
templates = [
    # speed, max vy, air/ground friction, gravity, -, walls, damage, refire, knock x/y, set, -, burst, lifetime
    [24000, 24000, 0, 0, 0, 0, 1, 8, 400, 256, 256, 6, 0, -1, 0],       # 0 hero shot
    [24000, 24000, 0, 0, 0, 0, 1, 15, 400, 384, 256, 6, 0, -1, 0],      # 1 hero strong shot
    [12000, 24000, 0, 0, 0, 0, 1, 6, 0, 256, 256, 7, 0, -1, 0],         # 2 opponent shot
    [0, 24000, 0, 0, 0, 0, 0, 6, 0, 0, 0, 7, 0, -1, 400],              # 3 burst left by shot 4
    [6000, 16000, 0, 0, 40000, 0, 1, 5, 0, 128, 256, 7, 0, 3, 0],       # 4 opponent 1's thrown stone
]
sd.byte(len(templates))
for t in templates:
    b = W()
    fields(b, t, T0)
    entry(sd, b)

# table 1: the hero (66 values)
T1 = {i: 'b' for i in (6, 13, 20, 27, 37, 38, 39, 40, 43, 44, 45)}
T1.update({41: 'h', 42: 'h'})
h = [0] * 66
# physics blocks at 0 (modes 0, 5, 6), 7 (mode 4), 14 (modes 1, 3), 21 (mode 2):
# max vx, max vy, air friction, ground friction, gravity, -, walls
h[0:7] = [10240, 24000, 10000, 40000, 60000, 0, 5]
h[7:14] = [14000, 24000, 10000, 6000, 60000, 0, 5]
h[14:21] = [9000, 24000, 10000, 40000, 60000, 0, 5]
h[21:28] = [8000, 24000, 10000, 50000, 60000, 0, 5]
h[28:32] = [1536, 3072, 1536, 1536]         # body boxes: standing, and in modes 4 and 5
h[32], h[33], h[34], h[35], h[36] = 27000, 700, 80000, 80000, 512   # jump, damping, walk, -, landing
h[37:41] = [8, 10, 12, 15]                  # damage by attack box kind 6, 4, 5, 10
h[43:46] = [0, -1, 1]                       # shot templates
h[46:50] = [8000, -4000, 12000, -12000]     # knock-back: roll, special
h[52:60] = [18000, 0, 10000, -6000, 14000, -9000, 6000, -6000]   # dash, dash hit, back-step, hit
h[60], h[61] = 20480, 16384                 # range
sd.byte(1)
b = W()
fields(b, h, T1)
entry(sd, b)

# table 2: the opponents (21 values, then their AI states and hit reactions)
T2 = {6: 'b', 10: 'b', 11: 'b', 9: 'h', 12: 'h'}

def ai_entry(kind, *v):
    """One AI state entry (GameCanvas.readAiState)."""
    w = W().byte(kind)
    if kind == 0:
        anims, (px, py, lx, ly, dmg, face, stun, safe) = v[0], v[1:]
        w.ubyte(len(anims), *anims).int(px, py, lx, ly).ubyte(dmg, face).ushort(stun, safe)
    elif kind == 1:
        w.ubyte(*v)
    elif kind == 2:
        w.int(*v)
    elif kind == 3:
        w.byte(*v)
    elif kind in (4, 7):
        w.byte(*v)
    elif kind == 5:
        w.byte(v[0], v[1], v[2]).int(v[3], v[4]).byte(v[5]).int(v[6], v[7])
    elif kind == 8:
        w.byte(*v)
    return w.b

def state(parent, reaction, enter=(), leave=(), tick=(), triggers=()):
    w = W().byte(parent, reaction)
    for lst in (enter, leave, tick):
        w.byte(len(lst))
        for t in lst:
            w.raw(t)
    w.byte(len(triggers))
    for ev, nxt, cond, dist in triggers:
        w.byte(ev, nxt, cond).short(dist)
    return w.b

# triggers: (event, next state, condition 0 always / 1 hero nearer than / 2 hero at least, pixels)
HIT_EVENTS = [(16, 1, 0, 0), (17, 1, 0, 0), (18, 1, 0, 0), (19, 1, 0, 0), (20, 1, 1, 96), (13, 2, 1, 24)]
REST = ai_entry(0, [12, 14, 12], 0, 0, 0, 0, 0, 0, 0, 0)
ATTACK = ai_entry(0, [20], 8000, -4000, 6000, 0, 8, 1, 150, 600)
AI = [
    [   # opponent 0: patrol (1), hunt (2), attack (0), shoot (4), flags (3), rest (0, harmless)
        state(4, 0, enter=[ai_entry(3, 2)], tick=[ai_entry(1, 2)], triggers=[(0, 1, 1, 96)]),
        state(4, 0, tick=[ai_entry(2, 1536)], triggers=[(0, 0, 2, 200), (0, 2, 1, 22), (0, 3, 2, 64)]),
        state(4, 0, enter=[ATTACK, ai_entry(3, 1)], leave=[ai_entry(3, 2)], triggers=[(2, 5, 0, 0)]),
        state(4, 0, enter=[ai_entry(4, 21, 0, 0, 0, 1)], triggers=[(2, 1, 0, 0)]),
        state(-1, 0, triggers=HIT_EVENTS),
        state(4, 0, enter=[REST], triggers=[(2, 1, 0, 0)]),
    ],
    [   # opponent 1: hunt (2), attack (0), run off and back (7), fly over and throw (8), charge (5)
        # The sequence states take no hits (reaction -1): a sequence holds bit 0x1000, which stops
        # event 2, until it ends, so no trigger may break one off. The charge (unguardable box,
        # knock-up) throws a hero in its way over it instead of pushing it against a wall.
        state(5, 0, tick=[ai_entry(2, 1536)], triggers=[(0, 1, 1, 22), (0, 2, 2, 120)]),
        state(5, 0, enter=[ATTACK], triggers=[(2, 0, 0, 0)]),
        state(5, -1, tick=[ai_entry(7, 1, 1, 22, 23, 1)], triggers=[(2, 3, 0, 0)]),
        state(5, -1, tick=[ai_entry(8, 1, 0, 1)], triggers=[(2, 4, 0, 0)]),
        state(5, -1, tick=[ai_entry(5, 0, 0, 6, 6000, -32000, 8, 10000, -6000)], triggers=[(2, 0, 0, 0)]),
        state(-1, 0, triggers=[(16, 0, 0, 0), (17, 0, 0, 0), (18, 0, 0, 0), (19, 0, 0, 0), (13, 1, 1, 24)]),
    ],
]

def reaction():
    """One hit-reaction record set (GameCanvas.loadActorTemplate): 13-byte steps by hit count."""
    w = W().byte(1)                  # one action
    recs = [
        [0, 0, 1] + [0, 0, 0, 0, 0, 0, 0, 0, 5, 0],     # 1st hit: flinch; kind 10 hands the hero action 13
        [0, 0, 1] + [1, 0, 1, 0, 1, 0, 1, 0, 1, 0],     # 2nd: knocked back
        [0x1f, 0, 1] + [0] * 10,                        # 3rd: launched (3; 4 for shots)
    ]
    w.byte(len(recs))
    for r in recs:
        w.byte(*r)
    w.byte(0, 0, 0, 16, 17, 19, 18, 18, 19, -1, -1, -1, -1)  # action by side; animation by step 0-9
    w.int(10000 << 4, -12000 << 4, 12000 << 4, -14000 << 4)   # pushes of steps 2 and 3
    return w.b

opp = [
    # speed, max vy, air/ground friction, gravity, -, walls, width, reach, health, set, variant, damage, box w, h
    [6144, 24000, 10000, 30000, 60000, 0, 5, 1536, 4096, 60, 4, 0, 5, 1536, 3072],
    [7168, 24000, 10000, 30000, 60000, 0, 5, 1536, 4096, 80, 5, 0, 6, 1536, 3072],
]
shots = [[2], [2, 4]]
sd.byte(len(opp))
for i, o in enumerate(opp):
    b = W()
    fields(b, o, T2)
    b.byte(len(shots[i]), *shots[i]).byte(0)
    b.byte(len(AI[i]))
    for st in AI[i]:
        b.raw(st)
    b.byte(1).raw(reaction())
    entry(sd, b)
sd.byte(0).byte(0).byte(0)     # tables 3, 4 and 5: no entries
save(SPRITE_DATA, sd)

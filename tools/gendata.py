#!/usr/bin/env python3
"""Writes the game's data: src/main/resources/bin/{animation,map,base,actor,scene}.bin and the
placeholder sprite sheets and tilesets (flat rectangles: blue hero, red enemies, yellow effects,
brown objects, green-grey tiles) under src/main/resources/sprites and tiles.

Run from anywhere: python3 tools/gendata.py

Layouts are described in the loaders: app/actor/AnimationData.java (animation.bin),
app/map/Input.java (map.bin), game/data/GameData.java (base.bin, actor.bin, scene.bin).
Each level's actors are listed in their own function (level0_actors, level1_actors); append new
actors at the end of a list so the ids of the others stay the same.
"""
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
RES = os.path.join(ROOT, 'src', 'main', 'resources')


# ---------------------------------------------------------------------------------------------
# Images
# ---------------------------------------------------------------------------------------------

class Canvas:
    def __init__(self, w, h):
        self.w = w
        self.h = h
        self.px = bytearray(w * h * 4)

    def rect(self, x, y, w, h, rgb):
        r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                i = (yy * self.w + xx) * 4
                self.px[i:i + 4] = bytes((r, g, b, 255))

    def frame(self, x, y, w, h, rgb, t=1):
        self.rect(x, y, w, t, rgb)
        self.rect(x, y + h - t, w, t, rgb)
        self.rect(x, y, t, h, rgb)
        self.rect(x + w - t, y, t, h, rgb)

    def save(self, path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        raw = b''.join(b'\x00' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4])
                       for y in range(self.h))

        def chunk(kind, data):
            c = struct.pack('>I', len(data)) + kind + data
            return c + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

        png = b'\x89PNG\r\n\x1a\n'
        png += chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
        png += chunk(b'IDAT', zlib.compress(raw, 9))
        png += chunk(b'IEND', b'')
        with open(path, 'wb') as f:
            f.write(png)


def darker(rgb, k=0.55):
    return (int(((rgb >> 16) & 255) * k) << 16) | (int(((rgb >> 8) & 255) * k) << 8) | int((rgb & 255) * k)


def lighter(rgb, k=0.5):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return (int(r + (255 - r) * k) << 16) | (int(g + (255 - g) * k) << 8) | int(b + (255 - b) * k)


def box_piece(w, h, rgb, mark=True, border=True):
    """A filled rectangle with a darker border and a light mark at the front (right) top."""
    def draw(c, x, y):
        c.rect(x, y, w, h, rgb)
        if border:
            c.frame(x, y, w, h, darker(rgb))
        if mark and w >= 8 and h >= 8:
            c.rect(x + w - 5, y + 3, 3, 3, lighter(rgb, 0.7))
    return (w, h, draw)


def hollow_piece(w, h, rgb, t=2):
    def draw(c, x, y):
        c.frame(x, y, w, h, rgb, t)
    return (w, h, draw)


def flat_piece(w, h, rgb):
    def draw(c, x, y):
        c.rect(x, y, w, h, rgb)
    return (w, h, draw)


class Strip:
    """One image and its frame rectangles (the strips of animation.bin and map.bin)."""

    def __init__(self, name):
        self.name = name
        self.pieces = []
        self.rects = None

    def add(self, piece):
        self.pieces.append(piece)
        return len(self.pieces) - 1

    def build(self):
        width = max(256, max(p[0] for p in self.pieces) + 2)
        x, y, shelf = 1, 1, 0
        self.rects = []
        for w, h, draw in self.pieces:
            if x + w + 1 > width:
                x, y, shelf = 1, y + shelf + 1, 0
            self.rects.append((x, y, w, h))
            x += w + 1
            shelf = max(shelf, h)
        canvas = Canvas(width, y + shelf + 1)
        for (w, h, draw), (rx, ry, rw, rh) in zip(self.pieces, self.rects):
            draw(canvas, rx, ry)
        canvas.save(os.path.join(RES, self.name + '.png'))

    def record(self):
        data = struct.pack('>B', 1) + utf(self.name)
        data += struct.pack('>H', len(self.rects))
        for r in self.rects:
            data += struct.pack('>hhhh', *r)
        return data


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------------------------------------
# Sprites
# ---------------------------------------------------------------------------------------------

def word(low=0, mid=0, midhigh=0, high=0):
    """Second sequence word of an attack frame: low = animation the victim plays, mid = hit-stop
    frames, midhigh = knock-back pixels (and the attacker's own step), high = damage tier 0-9
    (10 blink, 11 shake, 12 slow motion)."""
    return low | mid << 4 | midhigh << 8 | high << 12


NOBOX = (0, 0, 0, 0)


class Sprite:
    def __init__(self, strip_id, strip):
        self.strip_id = strip_id
        self.strip = strip
        self.frames = []
        self.frame_ids = {}
        self.actions = []
        self.yoff = 0

    def frame(self, parts, a=NOBOX, b=NOBOX):
        """parts: list of (piece, dx, dy) from the sprite's strip, offsets from the anchor (feet);
        yoff moves the whole drawing and both boxes down (a flyer hanging below its anchor)."""
        y = self.yoff
        parts = [(p, dx, dy + y) for p, dx, dy in parts]
        if a != NOBOX:
            a = (a[0], a[1] + y, a[2], a[3] + y)
        if b != NOBOX:
            b = (b[0], b[1] + y, b[2], b[3] + y)
        key = (tuple(parts), tuple(a), tuple(b))
        if key not in self.frame_ids:
            self.frame_ids[key] = len(self.frames)
            self.frames.append(key)
        return self.frame_ids[key]

    def action(self, steps, box=NOBOX):
        """steps: list of (frame, hold[, word]); box: velX, velY, accX, accY in pixels."""
        steps = [(s[0], s[1], s[2] if len(s) > 2 else 0) for s in steps]
        assert len(steps) >= 2, 'every action has at least two steps'
        self.actions.append((steps, box))
        return len(self.actions) - 1

    def set_action(self, index, steps, box=NOBOX):
        while len(self.actions) <= index:
            self.actions.append(None)
        steps = [(s[0], s[1], s[2] if len(s) > 2 else 0) for s in steps]
        assert len(steps) >= 2
        self.actions[index] = (steps, box)

    def encode(self):
        assert None not in self.actions
        seq_lengths, offsets, box_offsets, seq = [], [], [], []
        boxes, box_ids = [], {}
        for steps, box in self.actions:
            seq_lengths.append(len(steps))
            offsets.append(len(seq))
            if box not in box_ids:
                box_ids[box] = len(boxes)
                boxes.append(box)
            box_offsets.append(box_ids[box])
            for f, hold, w in steps:
                assert 0 < hold < 32 and f < 1024
                seq += [f | hold << 10, w]
        rows_a, rows_a_ids, rows_b, rows_b_ids = [], {}, [], {}
        frame_sprites, part_counts, frame_offsets, part_data = [], [], [], []
        parts, part_ids = [], {}
        for parts_key, a, b in self.frames:
            if a not in rows_a_ids:
                rows_a_ids[a] = len(rows_a)
                rows_a.append(a)
            if b not in rows_b_ids:
                rows_b_ids[b] = len(rows_b)
                rows_b.append(b)
            frame_sprites += [rows_a_ids[a], rows_b_ids[b]]
            part_counts.append(len(parts_key))
            frame_offsets.append(len(part_data))
            for piece, dx, dy in parts_key:
                p = self.strip_id << 16 | piece
                if p not in part_ids:
                    part_ids[p] = len(parts)
                    parts.append(p)
                assert -256 <= dx < 256 and -256 <= dy < 256
                part_data.append(part_ids[p] << 18 | (dx & 0x1ff) << 9 | (dy & 0x1ff))
        assert len(rows_a) < 256 and len(rows_b) < 256
        out = struct.pack('>H', len(self.actions))
        out += struct.pack('>%dh' % len(seq_lengths), *seq_lengths)
        out += struct.pack('>%dh' % len(offsets), *offsets)
        out += struct.pack('>%dh' % len(box_offsets), *box_offsets)
        out += struct.pack('>H', len(seq)) + struct.pack('>%dH' % len(seq), *seq)
        out += struct.pack('>H', len(self.frames)) + bytes(frame_sprites)
        out += struct.pack('>%dh' % len(part_counts), *part_counts)
        out += struct.pack('>%dh' % len(frame_offsets), *frame_offsets)
        out += struct.pack('>H', len(rows_a)) + b''.join(struct.pack('>4h', *r) for r in rows_a)
        out += struct.pack('>H', len(rows_b)) + b''.join(struct.pack('>4h', *r) for r in rows_b)
        out += struct.pack('>H', len(boxes)) + b''.join(struct.pack('>5b', *(r + (0,))) for r in boxes)
        out += struct.pack('>H', len(part_data)) + struct.pack('>%di' % len(part_data), *part_data)
        out += struct.pack('>H', len(parts)) + struct.pack('>%di' % len(parts), *parts)
        out += struct.pack('>B', 0)
        return out


STRIPS = []
SPRITES = {}
SPRITE_COUNT = 49


def new_sprite(sprite_id, image):
    strip = Strip('sprites/' + image)
    STRIPS.append(strip)
    s = Sprite(len(STRIPS) - 1, strip)
    SPRITES[sprite_id] = s
    return s


# --- colours ---
HERO = 0x3A66E0
ENEMY = 0xC83030
EFFECT = 0xFFD84A
OBJECT = 0xB07A3A
UI = 0x8A8A8A


def body_frames(s, w, h, rgb):
    """The usual poses of a standing body w x h with its feet at the anchor."""
    st = s.strip
    P = {
        'body': st.add(box_piece(w, h, rgb)),
        'body2': st.add(box_piece(w, h - 2, rgb)),
        'low': st.add(box_piece(w + 2, h * 2 // 3, rgb)),
        'lean': st.add(box_piece(w, h - 4, rgb)),
        'hurt': st.add(box_piece(w, h - 2, lighter(rgb, 0.45))),
        'lying': st.add(box_piece(h, max(8, w // 2), darker(rgb, 0.8), mark=False)),
        'thin': st.add(box_piece(max(4, w // 3), h, lighter(rgb, 0.3), mark=False)),
        'arm': st.add(box_piece(max(12, w), 6, lighter(rgb, 0.6), mark=False)),
        'big_arm': st.add(box_piece(max(20, w + 10), 10, lighter(rgb, 0.6), mark=False)),
        'dot': st.add(box_piece(6, 6, lighter(rgb, 0.6), mark=False)),
    }
    A = (-w // 2, -h, w // 2, 0)
    F = {}
    F['idle'] = s.frame([(P['body'], -w // 2, -h)], A)
    F['idle2'] = s.frame([(P['body2'], -w // 2, -h + 2)], A)
    F['walk1'] = s.frame([(P['body'], -w // 2, -h - 1)], A)
    F['walk2'] = s.frame([(P['body2'], -w // 2 + 1, -h + 2)], A)
    F['low'] = s.frame([(P['low'], -w // 2 - 1, -(h * 2 // 3))], A)
    F['lean'] = s.frame([(P['lean'], -w // 2 + 2, -h + 4)], A)
    F['hurt'] = s.frame([(P['hurt'], -w // 2 - 3, -h + 2)], A)
    F['hurt2'] = s.frame([(P['hurt'], -w // 2 - 1, -h + 2)], A)
    F['lying'] = s.frame([(P['lying'], -h // 2, -max(8, w // 2))], A)
    F['thin'] = s.frame([(P['thin'], -max(4, w // 3) // 2, -h)], A)
    F['none'] = s.frame([], A)
    return P, F, A


def hunter_sprite(sprite_id, image, w, h, rgb, specials, yoff=0):
    """A sprite for the Hunter kinds: 28 actions, the usual poses everywhere, then the kind's own
    actions from specials(s, P, F, A)."""
    s = new_sprite(sprite_id, image)
    s.yoff = yoff
    P, F, A = body_frames(s, w, h, rgb)
    for i in range(28):
        s.set_action(i, [(F['idle'], 3), (F['idle2'], 3)])
    s.set_action(0, [(F['hurt'], 2), (F['hurt2'], 2)])
    s.set_action(1, [(F['hurt2'], 2), (F['hurt'], 2)])
    s.set_action(2, [(F['hurt'], 2), (F['low'], 2), (F['lying'], 2)])
    s.set_action(27, [(F['lying'], 2), (F['none'], 1), (F['lying'], 1), (F['none'], 1),
                      (F['lying'], 1), (F['none'], 2)])
    specials(s, P, F, A, w, h)
    return s


def projectile_sprite(sprite_id, image, size, rgb, specials):
    s = new_sprite(sprite_id, image)
    st = s.strip
    b1 = st.add(box_piece(size, size, rgb, mark=False))
    b2 = st.add(box_piece(size - 2, size - 2, lighter(rgb, 0.4), mark=False))
    burst = st.add(hollow_piece(size * 2, size * 2, lighter(rgb, 0.3)))
    A = (-size // 2, -size // 2, size // 2, size // 2)
    F = {
        'b1': s.frame([(b1, -size // 2, -size // 2)], A, A),
        'b2': s.frame([(b2, -size // 2 + 1, -size // 2 + 1)], A, A),
        'burst': s.frame([(burst, -size, -size)], A),
        'burst2': s.frame([(b2, -size // 2 + 1, -size // 2 + 1)], A),
        'none': s.frame([], A),
    }
    for i in range(28):
        s.set_action(i, [(F['b1'], 1), (F['b2'], 1)])
    specials(s, F)
    return s


def fill_actions(s, count, steps):
    for i in range(count):
        if i >= len(s.actions) or s.actions[i] is None:
            s.set_action(i, steps)


# --- sprite 0: the hero ---------------------------------------------------------------------

def hero_sprite():
    s = new_sprite(0, 'hero')
    st = s.strip
    body = st.add(box_piece(16, 32, HERO))
    legs = st.add(box_piece(16, 8, darker(HERO, 0.6), mark=False))
    leg = st.add(box_piece(6, 8, darker(HERO, 0.6), mark=False))
    crouch = st.add(box_piece(16, 24, HERO))
    tuck = st.add(box_piece(16, 26, HERO))
    lying = st.add(box_piece(40, 12, darker(HERO, 0.8), mark=False))
    hurt = st.add(box_piece(16, 32, lighter(HERO, 0.5)))
    slide = st.add(box_piece(28, 14, HERO))
    sword = st.add(box_piece(30, 5, lighter(HERO, 0.75), mark=False))
    slash = st.add(hollow_piece(36, 34, lighter(HERO, 0.6), 3))
    fist = st.add(box_piece(18, 10, lighter(HERO, 0.6), mark=False))
    big = st.add(hollow_piece(96, 44, lighter(HERO, 0.7), 4))
    wave = st.add(flat_piece(236, 6, lighter(HERO, 0.8)))
    ring = st.add(hollow_piece(24, 24, lighter(HERO, 0.6), 2))
    ring2 = st.add(hollow_piece(36, 36, lighter(HERO, 0.8), 2))
    glow = st.add(hollow_piece(26, 46, lighter(HERO, 0.7), 2))
    glow2 = st.add(hollow_piece(30, 50, lighter(HERO, 0.85), 2))

    A = (-8, -40, 8, 0)
    AC = (-8, -24, 8, 0)
    AS = (-14, -14, 14, 0)
    stand = s.frame([(body, -8, -40), (legs, -8, -8)], A)
    stand2 = s.frame([(body, -8, -39), (legs, -8, -8)], A)
    walk1 = s.frame([(body, -8, -41), (leg, -9, -9), (leg, 3, -9)], A)
    walk2 = s.frame([(body, -8, -40), (leg, -5, -8), (leg, -1, -8)], A)
    walk3 = s.frame([(body, -8, -41), (leg, -7, -9), (leg, 1, -9)], A)
    rise = s.frame([(body, -8, -40), (leg, -7, -8), (leg, 1, -12)], A)
    fall = s.frame([(body, -8, -40), (leg, -7, -10), (leg, 1, -6)], A)
    tucked = s.frame([(tuck, -8, -36)], A)
    crouched = s.frame([(crouch, -8, -24)], AC)
    crouch_hurt = s.frame([(crouch, -10, -24)], AC)
    hurt1 = s.frame([(hurt, -10, -38), (legs, -8, -8)], A)
    dead = s.frame([(lying, -20, -12)], (-20, -12, 20, 0))
    sliding = s.frame([(slide, -14, -14)], AS)
    push = s.frame([(body, -5, -39), (leg, -7, -8), (leg, 1, -8)], A)
    push2 = s.frame([(body, -4, -38), (leg, -5, -8), (leg, 3, -8)], A)
    wind = s.frame([(body, -9, -40), (legs, -8, -8), (fist, -18, -30)], A)
    recover = s.frame([(body, -8, -40), (legs, -8, -8), (sword, 6, -12)], A)
    strike_a = s.frame([(body, -6, -40), (legs, -8, -8), (sword, 8, -28)], A, (8, -38, 42, -8))
    strike_a2 = s.frame([(body, -6, -40), (legs, -8, -8), (slash, 8, -40)], A, (8, -40, 44, -6))
    strike_a3 = s.frame([(body, -5, -40), (legs, -8, -8), (slash, 8, -44), (sword, 10, -20)], A,
                        (6, -46, 54, 0))
    wind_b = s.frame([(body, -9, -40), (legs, -8, -8), (fist, -20, -28)], A)
    strike_b = s.frame([(body, -6, -40), (legs, -8, -8), (fist, 8, -28)], A, (6, -36, 30, -14))
    air_wind = s.frame([(body, -8, -40), (leg, -7, -8), (leg, 1, -12), (sword, -22, -38)], A)
    air_strike = s.frame([(body, -8, -40), (leg, -7, -8), (leg, 1, -12), (slash, 4, -36)], A,
                         (2, -38, 40, 8))
    air_fist = s.frame([(body, -8, -40), (leg, -7, -8), (leg, 1, -12), (fist, 6, -16)], A,
                       (4, -24, 28, 6))
    crouch_strike = s.frame([(crouch, -8, -24), (sword, 8, -14)], AC, (6, -22, 40, -2))
    crouch_fist = s.frame([(crouch, -8, -24), (fist, 8, -16)], AC, (6, -22, 28, -4))
    glowing = s.frame([(body, -8, -40), (legs, -8, -8), (glow, -13, -44)], A)
    glowing2 = s.frame([(body, -8, -40), (legs, -8, -8), (glow2, -15, -46)], A)
    big_slash = s.frame([(body, -6, -40), (legs, -8, -8), (big, 6, -46)], A, (4, -50, 104, 2))
    big_wave = s.frame([(body, -8, -40), (legs, -8, -8), (wave, -118, -24), (wave, -118, -60)], A,
                       (-124, -170, 124, 40))
    ring_a = s.frame([(ring, -12, -12)])
    ring_b = s.frame([(ring2, -18, -18)])

    acts = {
        0: ([(stand, 6), (stand2, 6)], NOBOX),
        1: ([(walk1, 2), (walk2, 2), (walk3, 2), (walk2, 2)], (5, 0, 0, 0)),
        2: ([(stand, 2), (stand2, 2)], NOBOX),
        3: ([(stand, 2), (stand2, 2)], NOBOX),
        4: ([(hurt1, 3), (crouched, 3), (dead, 6), (dead, 6)], NOBOX),
        5: ([(hurt1, 3), (hurt1, 2)], NOBOX),
        6: ([(crouched, 1), (stand, 1)], NOBOX),
        7: ([(rise, 2), (rise, 2)], (0, -14, 0, 3)),
        8: ([(fall, 2), (fall, 2)], (0, 0, 0, 3)),
        9: ([(rise, 2), (rise, 2)], (5, -14, 0, 3)),
        10: ([(fall, 2), (fall, 2)], (0, 4, 0, 3)),
        11: ([(tucked, 1), (tucked, 1), (rise, 2)], (0, -18, 0, 3)),
        12: ([(tucked, 1), (tucked, 1), (rise, 2)], (0, -18, 0, 3)),
        13: ([(fall, 3), (fall, 3), (fall, 3), (fall, 3)], NOBOX),
        14: ([(hurt1, 2), (hurt1, 2)], (0, 0, 0, 3)),
        15: ([(fall, 2), (fall, 2)], (0, 2, 0, 3)),
        16: ([(air_wind, 1), (air_strike, 2, word(1, 1, 4, 3)), (fall, 2)], NOBOX),
        17: ([(air_wind, 1), (air_fist, 2, word(1, 1, 3, 3)), (fall, 2)], NOBOX),
        18: ([(crouched, 4), (crouched, 4)], NOBOX),
        19: ([(stand, 1), (crouched, 1)], NOBOX),
        20: ([(crouched, 1), (crouched, 1)], NOBOX),
        21: ([(crouch_hurt, 3), (crouched, 2)], NOBOX),
        22: ([(crouched, 1), (crouch_strike, 2, word(0, 1, 3, 2)), (crouched, 2)], NOBOX),
        23: ([(crouched, 1), (crouch_fist, 2, word(0, 1, 3, 2)), (crouched, 2)], NOBOX),
        24: ([(wind, 1), (strike_a, 2, word(0, 1, 4, 2)), (recover, 2)], NOBOX),
        25: ([(wind, 1), (strike_a2, 2, word(1, 1, 4, 3)), (recover, 2)], NOBOX),
        26: ([(wind, 2), (strike_a3, 3, word(2, 2, 8, 5)), (recover, 2)], NOBOX),
        27: ([(wind_b, 2), (strike_b, 3, word(0, 2, 6, 4)), (recover, 2)], NOBOX),
        28: ([(sliding, 2), (sliding, 2), (sliding, 2)], (7, 0, -1, 0)),
        29: ([(crouched, 2), (crouched, 2)], NOBOX),
        30: ([(crouched, 1), (crouched, 1)], NOBOX),
        31: ([(crouched, 2), (crouched, 2)], NOBOX),
        32: ([(stand, 2), (stand2, 2)], NOBOX),
        33: ([(wind, 2), (glowing, 1), (big_slash, 3, word(2, 2, 8, 11)), (recover, 3)], NOBOX),
        34: ([(glowing, 2), (big_wave, 3, word(0, 2, 2, 10)), (glowing2, 3)], NOBOX),
        35: ([(glowing, 2), (big_wave, 3, word(0, 2, 2, 12)), (glowing2, 3)], NOBOX),
        36: ([(stand, 2), (stand2, 2)], NOBOX),
        37: ([(crouched, 2), (crouched, 2), (stand, 2)], (-8, 0, 1, 0)),
        38: ([(glowing, 2), (glowing2, 2)], NOBOX),
        39: ([(ring_a, 1), (ring_b, 1), (ring_a, 1)], NOBOX),
        40: ([(ring_b, 1), (ring_a, 1), (ring_b, 1)], NOBOX),
        41: ([(glowing, 2), (glowing2, 2), (glowing, 2)], NOBOX),
        42: ([(glowing2, 3), (glowing, 3)], NOBOX),
        43: ([(stand, 2), (stand2, 2)], NOBOX),
        44: ([(glowing2, 2), (glowing, 2), (glowing2, 2)], NOBOX),
        45: ([(glowing, 3), (glowing2, 3)], NOBOX),
        46: ([(stand, 2), (stand2, 2)], NOBOX),
        47: ([(stand, 2), (stand2, 2)], NOBOX),
        48: ([(hurt1, 2), (hurt1, 2)], NOBOX),
        49: ([(push, 3), (push, 3)], NOBOX),
        50: ([(push, 2), (push2, 2)], NOBOX),
        51: ([(push, 2), (push2, 2)], (2, 0, 0, 0)),
        52: ([(crouched, 2), (stand, 2)], NOBOX),
        53: ([(crouched, 2), (stand, 2)], NOBOX),
        54: ([(stand, 3), (stand2, 3)], NOBOX),
        55: ([(hurt1, 2), (hurt1, 2)], NOBOX),
        56: ([(stand, 2), (stand2, 2)], NOBOX),
    }
    for i in range(57):
        steps, box = acts[i]
        s.set_action(i, steps, box)


# --- sprites 1-11: enemies ---------------------------------------------------------------------

HIT_HERO = 5  # the hero's hurt animation, played by an enemy's victim


def e51_specials(s, P, F, A, w, h):
    strike = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['arm'], w // 2, -h + 10)], A,
                     (w // 2, -h + 4, w // 2 + 26, -6))
    shoot = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['dot'], w // 2 + 2, -11)], A,
                    (w // 2 + 4, -10, w // 2 + 8, -6))
    small = s.frame([(P['dot'], -3, -h // 2)], A)
    s.set_action(2, [(F['idle'], 3), (F['idle2'], 3)])
    s.set_action(3, [(F['walk1'], 2), (F['walk2'], 2)], (2, 0, 0, 0))
    s.set_action(4, [(F['idle'], 2), (F['low'], 2)])
    s.set_action(6, [(F['low'], 1), (F['thin'], 1), (small, 1)])
    s.set_action(7, [(small, 1), (F['thin'], 1), (F['idle'], 1)])
    s.set_action(8, [(F['low'], 2), (F['lean'], 2)])
    s.set_action(9, [(F['lean'], 1), (strike, 2, word(HIT_HERO, 1, 4, 3)), (F['lean'], 2)])
    s.set_action(10, [(F['idle'], 2), (F['idle2'], 2)])
    s.set_action(11, [(F['lean'], 2), (shoot, 2, word(0, 0, 0, 1)), (F['idle'], 2)])
    s.set_action(15, [(F['hurt'], 2), (F['low'], 3), (F['lying'], 4), (F['lying'], 4)])


def bolt_specials(s, F):
    s.set_action(16, [(F['b1'], 1, word(HIT_HERO, 0, 3, 1)), (F['b2'], 1, word(HIT_HERO, 0, 3, 1))],
                 (7, 0, 0, 0))


def ground_specials(jump_box, strike_step=5):
    def specials(s, P, F, A, w, h):
        bite = s.frame([(P['lean'], -w // 2 + 3, -h + 4), (P['dot'], w // 2 + 2, -h + 12)], A,
                       (w // 2 - 2, -h + 6, w // 2 + 14, -8))
        strike = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['arm'], w // 2, -h + 10)], A,
                         (w // 2 - 2, -h + 4, w // 2 + 24, -8))
        lunge = s.frame([(P['lean'], -w // 2 + 4, -h + 4), (P['big_arm'], w // 2, -h + 12)], A,
                        (w // 2, -h + 6, w // 2 + 32, -6))
        shoot = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['dot'], w // 2 + 2, -h + 10)], A,
                        (w // 2 + 4, -h + 10, w // 2 + 10, -h + 16))
        s.set_action(4, [(F['idle'], 3), (F['idle2'], 3)])
        s.set_action(5, [(F['idle2'], 3), (F['idle'], 3)])
        s.set_action(6, [(F['walk1'], 2), (F['walk2'], 2)], (2, 0, 0, 0))
        s.set_action(7, [(F['walk1'], 2), (bite, 2, word(HIT_HERO, 1, 2, 2)), (F['walk1'], 2),
                         (F['walk2'], 2)], (5, 0, 0, 0))
        s.set_action(8, [(F['low'], 2), (F['idle'], 2), (F['idle'], 2)], jump_box)
        s.set_action(9, [(F['lean'], 2), (strike, 2, word(HIT_HERO, 1, strike_step, 3)), (F['idle'], 2)])
        s.set_action(10, [(F['lean'], 2), (lunge, 2, word(HIT_HERO, 1, 8, 4)), (F['idle'], 2)])
        s.set_action(11, [(F['lean'], 2), (shoot, 1), (F['idle'], 2)])
        s.set_action(12, [(F['low'], 2), (strike, 2, word(HIT_HERO, 1, 5, 3)), (F['idle'], 2)])
        s.set_action(14, [(F['low'], 2), (F['idle'], 2)])
        for d in (15, 16, 17):
            s.set_action(d, [(F['hurt'], 2), (F['low'], 3), (F['lying'], 3), (F['lying'], 3)])
        s.set_action(18, [(F['walk1'], 2), (F['walk2'], 2)], (-5, 0, 0, 0))
        s.set_action(19, [(F['low'], 3), (F['idle'], 3)])
        s.set_action(20, [(F['lying'], 2), (F['low'], 2), (F['idle'], 2)])
        s.set_action(22, [(F['lying'], 3), (F['lying'], 3)])
        s.set_action(23, [(F['hurt'], 2), (F['hurt2'], 2)], (-4, 0, 1, 0))
        s.set_action(25, [(F['lean'], 1), (strike, 2, word(HIT_HERO, 1, 6, 4)), (F['idle'], 2)])
        s.set_action(26, [(F['idle'], 2), (F['idle2'], 2)])
    return specials


def flyer_specials(s, P, F, A, w, h):
    fire = s.frame([(P['body'], -w // 2, -h), (P['dot'], w // 2, -h // 2 - 3)], A,
                   (w // 2, -h // 2 - 3, w // 2 + 4, -h // 2 + 1))
    dive = s.frame([(P['lean'], -w // 2 + 2, -h + 4)], A)
    bite = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['arm'], w // 2 - 2, -h // 2)], A,
                   (-w // 2, -h, w // 2 + 12, 4))
    s.set_action(0, [(F['idle'], 2), (F['idle2'], 2)])
    s.set_action(1, [(F['walk1'], 1), (F['walk2'], 1)])
    s.set_action(2, [(F['idle'], 2), (fire, 1), (F['idle'], 2)])
    s.set_action(3, [(dive, 2), (dive, 2)])
    s.set_action(4, [(dive, 1), (bite, 2, word(HIT_HERO, 1, 4, 3)), (F['idle'], 2)])
    s.set_action(5, [(F['idle'], 2), (F['idle2'], 2)])
    s.set_action(6, [(F['hurt'], 2), (F['low'], 2), (F['lying'], 2)])
    s.set_action(7, [(F['hurt'], 2), (F['hurt2'], 2)])
    s.set_action(8, [(F['walk1'], 1), (F['walk2'], 1)])
    s.set_action(9, [(F['idle'], 2), (F['idle2'], 2)])
    s.set_action(10, [(F['lying'], 2), (F['none'], 1), (F['lying'], 1), (F['none'], 2)])
    s.set_action(11, [(F['hurt'], 2), (F['hurt2'], 2)], (-4, 0, 1, 0))


def spawner_specials(s, P, F, A, w, h):
    opening = s.frame([(P['low'], -w // 2 - 1, -(h * 2 // 3)), (P['dot'], -3, -h // 2)], A,
                      (-10, -24, 10, -4))
    s.set_action(0, [(F['idle'], 4), (F['idle2'], 4)])
    s.set_action(1, [(F['hurt'], 2), (F['idle'], 2)])
    s.set_action(2, [(F['hurt'], 2), (F['low'], 3), (F['low'], 3)])
    s.set_action(3, [(F['low'], 2), (F['none'], 1), (F['low'], 1), (F['none'], 2)])
    s.set_action(4, [(F['idle2'], 2), (opening, 1), (F['idle'], 2)])


def gunner_specials(s, P, F, A, w, h):
    fire = s.frame([(P['body'], -w // 2, -h), (P['dot'], w // 2, -h // 2)], A,
                   (w // 2, -h // 2, w // 2 + 4, -h // 2 + 4))
    s.set_action(0, [(F['idle'], 2), (F['idle2'], 2)])
    s.set_action(5, [(F['idle'], 2), (fire, 1), (F['idle'], 2)])
    s.set_action(6, [(F['hurt'], 2), (F['low'], 2), (F['lying'], 2)])


def projectile_specials(s, F):
    for t in (1, 5, 7):
        s.set_action(t, [(F['burst'], 1), (F['burst2'], 1), (F['none'], 1)])
    s.set_action(4, [(F['b1'], 1), (F['b2'], 1)], (7, 0, 0, 0))


def boss_specials(s, P, F, A, w, h):
    fire = s.frame([(P['lean'], -w // 2 + 2, -h + 4), (P['dot'], w // 2, -h + 14)], A,
                   (w // 2, -h + 14, w // 2 + 6, -h + 20))
    charge = s.frame([(P['low'], -w // 2 - 1, -(h * 2 // 3))], A)
    open_ = s.frame([(P['body'], -w // 2, -h), (P['big_arm'], -(w + 10) // 2, -12)], A,
                    (-10, -20, 10, 0))
    thinner = s.frame([(P['dot'], -3, -h // 2)], A)
    s.set_action(3, [(F['idle'], 3), (F['idle2'], 3)])
    s.set_action(4, [(F['walk1'], 1), (F['walk2'], 1)])
    s.set_action(5, [(F['lean'], 2), (fire, 1, word(0, 0, 0, 1)), (F['lean'], 2),
                     (fire, 1, word(0, 0, 0, 1)), (F['idle'], 2)])
    s.set_action(6, [(charge, 2), (F['idle2'], 2, word(0, 0, 0, 1)), (F['idle'], 2)])
    s.set_action(7, [(charge, 2), (open_, 2, word(0, 0, 0, 1)), (F['idle'], 2)])
    s.set_action(8, [(F['hurt'], 2), (F['hurt2'], 2), (F['low'], 3)])
    s.set_action(9, [(F['low'], 2), (F['none'], 2), (F['low'], 2), (F['none'], 2), (F['low'], 1),
                     (F['none'], 3)])
    s.set_action(10, [(F['thin'], 1), (thinner, 1)])
    s.set_action(11, [(thinner, 1), (F['thin'], 1), (F['idle'], 1)])


def orbiter_specials(s, F):
    s.set_action(0, [(F['b1'], 1), (F['b2'], 1)])
    s.set_action(1, [(F['burst'], 1), (F['burst2'], 1)])


def enemy_sprites():
    hunter_sprite(1, 'enemy51', 18, 36, 0xC03030, e51_specials)
    projectile_sprite(2, 'bolt51', 10, 0xFF6A6A, bolt_specials)
    hunter_sprite(3, 'enemy52', 20, 34, 0xD05020, ground_specials((-4, 0, 0, 0)))
    hunter_sprite(4, 'enemy55', 22, 38, 0xB02060, ground_specials((-4, 0, 0, 0)))
    hunter_sprite(5, 'enemy58', 20, 30, 0x902020, ground_specials(NOBOX, 0))
    hunter_sprite(6, 'enemy53', 24, 16, 0xE04848, flyer_specials)
    hunter_sprite(7, 'enemy56', 32, 40, 0xA04040, spawner_specials)
    hunter_sprite(8, 'enemy57', 20, 20, 0xF06060, gunner_specials, 40)
    projectile_sprite(9, 'shot59', 8, 0xFF8080, projectile_specials)
    hunter_sprite(10, 'boss70', 44, 56, 0x800000, boss_specials, 72)
    projectile_sprite(11, 'orb71', 10, 0xFF4040, orbiter_specials)


# --- sprites 12-26: objects, zones, portraits, emotes, the NPC ---------------------------------

def simple_object(sprite_id, image, w, h, rgb, build):
    s = new_sprite(sprite_id, image)
    st = s.strip
    P = {
        'obj': st.add(box_piece(w, h, rgb, mark=False)),
        'obj2': st.add(box_piece(w, h, lighter(rgb, 0.3), mark=False)),
        'broken': st.add(box_piece(w, h // 2, darker(rgb, 0.8), mark=False)),
        'shard': st.add(box_piece(6, 6, lighter(rgb, 0.2), mark=False)),
    }
    A = (-w // 2, -h, w // 2, 0)
    F = {
        'obj': s.frame([(P['obj'], -w // 2, -h)], A),
        'obj2': s.frame([(P['obj2'], -w // 2, -h)], A),
        'left': s.frame([(P['obj'], -w // 2 - 1, -h)], A),
        'right': s.frame([(P['obj'], -w // 2 + 1, -h)], A),
        'broken': s.frame([(P['broken'], -w // 2, -h // 2)], A),
        'shards': s.frame([(P['shard'], -w // 2, -6), (P['shard'], -3, -10), (P['shard'], w // 2 - 6, -6)],
                          A),
        'none': s.frame([], A),
    }
    build(s, P, F, A, w, h)
    fill_actions(s, 8, [(F['obj'], 4), (F['obj'], 4)])
    return s


def object_sprites():
    def platform(s, P, F, A, w, h):
        s.set_action(0, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(1, [(F['obj'], 2), (F['obj2'], 2)])
    simple_object(12, 'platform21', 48, 8, 0x8A6440, platform)

    def crumble(s, P, F, A, w, h):
        s.set_action(0, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(1, [(F['left'], 1), (F['right'], 1), (F['left'], 1), (F['obj2'], 1)])
        s.set_action(2, [(F['obj2'], 2), (F['broken'], 2)], (0, 5, 0, 1))
    simple_object(13, 'crumble22', 32, 16, 0xA07040, crumble)

    def thrown(s, P, F, A, w, h):
        impact = s.frame([(P['shard'], -12, -8), (P['shard'], -3, -14), (P['shard'], 6, -8)], A,
                         (-16, -20, 16, 0))
        s.set_action(0, [(F['obj'], 3), (F['obj2'], 3)])
        s.set_action(1, [(F['obj'], 1), (F['obj2'], 1)])
        s.set_action(3, [(F['broken'], 1), (impact, 2, word(HIT_HERO, 1, 0, 4)), (F['shards'], 2)])
    simple_object(14, 'thrown28', 16, 16, 0x8C6A4A, thrown)

    def pot(s, P, F, A, w, h):
        s.set_action(0, [(F['left'], 1), (F['right'], 1), (F['obj'], 1)])
        s.set_action(1, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(2, [(F['broken'], 2), (F['shards'], 2), (F['shards'], 2)])
        s.set_action(3, [(F['shards'], 2), (F['none'], 1), (F['shards'], 1), (F['none'], 1)])
    simple_object(15, 'pot32', 20, 20, 0xC08030, pot)

    def rock(s, P, F, A, w, h):
        w5 = word(HIT_HERO, 1, 0, 4)
        s.set_action(0, [(F['obj'], 3, w5), (F['obj'], 3, w5)])
        s.set_action(1, [(F['left'], 1), (F['right'], 1)])
        s.set_action(2, [(F['obj'], 2), (F['obj2'], 2)])
        s.set_action(3, [(F['shards'], 2), (F['shards'], 2)])
    simple_object(16, 'rock35', 20, 20, 0x7A5A3A, rock)

    def crate(s, P, F, A, w, h):
        s.set_action(0, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(1, [(F['obj2'], 2), (F['shards'], 2)])
        s.set_action(2, [(F['shards'], 2), (F['none'], 1), (F['shards'], 1)])
    simple_object(17, 'crate36', 24, 24, 0xB07830, crate)

    def trap(s, P, F, A, w, h):
        spikes = s.strip.add(box_piece(32, 18, 0xD8C090, mark=False))
        small = s.strip.add(box_piece(32, 6, 0xD8C090, mark=False))
        up = s.frame([(P['obj'], -16, -6), (spikes, -16, -24)], A, (-16, -24, 16, 0))
        half = s.frame([(P['obj'], -16, -6), (small, -16, -12)], A)
        s.set_action(0, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(1, [(half, 2), (F['obj'], 2), (half, 2)])
        s.set_action(2, [(up, 1), (up, 2, word(HIT_HERO, 1, 0, 4)), (up, 3)])
    simple_object(18, 'trap38', 32, 6, 0x9A7B4F, trap)

    picture_sprite()

    def water(s, P, F, A, w, h):
        wet = s.frame([(P['obj'], -w // 2, -h)], A, A)
        wet2 = s.frame([(P['obj2'], -w // 2, -h + 1)], A, A)
        s.set_action(0, [(wet, 3), (wet2, 3)])
    simple_object(20, 'water40', 64, 12, 0x50A0B0, water)

    def save(s, P, F, A, w, h):
        s.set_action(0, [(F['obj'], 4), (F['obj2'], 4)])
        s.set_action(1, [(F['obj2'], 2), (F['obj2'], 2)])
    simple_object(21, 'save103', 16, 32, 0xD0B040, save)

    def sign(s, P, F, A, w, h):
        post = s.strip.add(box_piece(4, 12, darker(0xC09050), mark=False))
        board = s.frame([(P['obj'], -12, -32), (post, -2, -12)], (-12, -32, 12, 0))
        s.set_action(0, [(board, 4), (board, 4)])
    simple_object(22, 'sign104', 24, 20, 0xC09050, sign)

    # sprite 23: zones and triggers, drawn with no parts
    s = new_sprite(23, 'marker')
    s.strip.add(flat_piece(2, 2, UI))
    none = s.frame([], (-4, -8, 4, 0))
    for i in range(8):
        s.set_action(i, [(none, 4), (none, 4)])

    # sprite 24: dialog portraits, bottom centre at the anchor
    s = new_sprite(24, 'portrait')
    colours = [HERO, 0x30A060, 0xC0A070, 0x9060C0, 0xC83030, 0x60A0C0, 0xD08040, 0x808080]
    for i, rgb in enumerate(colours):
        face = s.strip.add(portrait_piece(rgb, False))
        blink = s.strip.add(portrait_piece(rgb, True))
        f1 = s.frame([(face, -24, -64)])
        f2 = s.frame([(blink, -24, -64)])
        s.set_action(i, [(f1, 12), (f2, 1)])

    # sprite 25: emote icons above a head, played once
    s = new_sprite(25, 'emote')
    for i in range(8):
        icon = s.strip.add(emote_piece(i))
        f = s.frame([(icon, -8, -16)])
        f2 = s.frame([(icon, -8, -18)])
        s.set_action(i, [(f, 2), (f2, 2), (f, 2), (f2, 2), (f, 2), (f, 2)])

    # sprite 26: a villager
    s = new_sprite(26, 'npc')
    body = s.strip.add(box_piece(16, 40, 0x30A060))
    A = (-8, -40, 8, 0)
    f1 = s.frame([(body, -8, -40)], A)
    f2 = s.frame([(body, -8, -39)], A)
    f3 = s.frame([(body, -7, -41)], A)
    s.set_action(0, [(f1, 4), (f2, 4)])
    s.set_action(1, [(f1, 2), (f3, 2)])
    s.set_action(2, [(f2, 2), (f1, 2)])
    fill_actions(s, 4, [(f1, 4), (f2, 4)])

    def laser(s, P, F, A, w, h):
        s.set_action(0, [(F['obj'], 2), (F['obj'], 2)])
        s.set_action(1, [(F['obj'], 4), (F['obj'], 4)])
        s.set_action(2, [(F['obj2'], 1), (F['obj'], 1), (F['obj2'], 1), (F['obj'], 1)])
        s.set_action(3, [(F['obj2'], 2), (F['obj2'], 2)])
    simple_object(27, 'laser39', 16, 16, 0xB08040, laser)


def picture_sprite():
    """Sprite 19: pictures for captions (script state 30), drawn centred at the anchor. Its id and
    strip id stay below 20, since the canvas keeps pictures in tables of 20."""
    s = new_sprite(19, 'pictures')
    scenes = [(0x243048, 0x6A4A2A, HERO), (0x301E30, 0x5A4636, 0x30A060),
              (0x402020, 0x303030, 0xC83030), (0x203830, 0x506040, 0xD0B040)]
    for i, (sky, ground, figure) in enumerate(scenes):
        def draw(c, x, y, sky=sky, ground=ground, figure=figure, i=i):
            c.rect(x, y, 160, 120, sky)
            c.rect(x, y + 84, 160, 36, ground)
            c.rect(x + 40 + i * 20, y + 44, 16, 40, figure)
            c.rect(x + 100 - i * 10, y + 60, 24, 24, lighter(ground, 0.3))
            c.frame(x, y, 160, 120, 0xE0E0E0)
        piece = s.strip.add((160, 120, draw))
        f = s.frame([(piece, -80, -60)])
        s.set_action(i, [(f, 6), (f, 6)])


def portrait_piece(rgb, blink):
    def draw(c, x, y):
        c.rect(x, y, 48, 64, darker(rgb, 0.5))
        c.rect(x + 6, y + 6, 36, 40, lighter(rgb, 0.55))
        c.rect(x + 2, y + 46, 44, 18, rgb)
        if not blink:
            c.rect(x + 14, y + 20, 5, 5, 0x202020)
            c.rect(x + 29, y + 20, 5, 5, 0x202020)
        else:
            c.rect(x + 14, y + 23, 5, 2, 0x202020)
            c.rect(x + 29, y + 23, 5, 2, 0x202020)
        c.rect(x + 18, y + 36, 12, 2, 0x602020)
        c.frame(x, y, 48, 64, 0x101010)
    return (48, 64, draw)


def emote_piece(i):
    colours = [0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFB0C0, 0xFFC0A0, 0xC0E0FF, 0xFFFFC0, 0xD0D0FF]

    def draw(c, x, y):
        c.rect(x, y, 16, 16, colours[i])
        c.frame(x, y, 16, 16, 0x303030)
        mark = 0x303030 if i != 4 else 0xC02020
        if i == 0:      # !
            c.rect(x + 7, y + 3, 2, 7, mark)
            c.rect(x + 7, y + 11, 2, 2, mark)
        elif i == 1:    # ?
            c.rect(x + 5, y + 3, 6, 2, mark)
            c.rect(x + 9, y + 5, 2, 3, mark)
            c.rect(x + 7, y + 8, 2, 2, mark)
            c.rect(x + 7, y + 11, 2, 2, mark)
        elif i == 2:    # ...
            for k in range(3):
                c.rect(x + 3 + k * 4, y + 10, 2, 2, mark)
        elif i == 3:    # heart
            c.rect(x + 4, y + 5, 3, 3, 0xD02040)
            c.rect(x + 9, y + 5, 3, 3, 0xD02040)
            c.rect(x + 5, y + 8, 6, 3, 0xD02040)
        elif i == 4:    # anger
            c.rect(x + 4, y + 4, 2, 8, mark)
            c.rect(x + 10, y + 4, 2, 8, mark)
        elif i == 5:    # sweat
            c.rect(x + 10, y + 4, 2, 6, 0x3060C0)
        elif i == 6:    # note
            c.rect(x + 9, y + 3, 2, 9, mark)
            c.rect(x + 5, y + 10, 5, 3, mark)
        else:           # z
            c.rect(x + 4, y + 4, 8, 2, mark)
            c.rect(x + 7, y + 7, 2, 2, mark)
            c.rect(x + 4, y + 10, 8, 2, mark)
    return (16, 16, draw)


# --- sprite 34: effects and pickups ------------------------------------------------------------

def effect_sprite():
    s = new_sprite(34, 'effects')
    st = s.strip
    spark = st.add(hollow_piece(12, 12, EFFECT))
    spark2 = st.add(hollow_piece(20, 20, lighter(EFFECT, 0.4)))
    star = st.add(flat_piece(8, 8, 0xFFFFFF))
    big = st.add(hollow_piece(32, 32, EFFECT, 3))
    soul = st.add(box_piece(8, 8, 0xFFF4A0, mark=False))
    hp = st.add(box_piece(8, 8, 0xFFA030, mark=False))
    mp = st.add(box_piece(8, 8, 0xC8F040, mark=False))
    burst_soul = st.add(hollow_piece(16, 16, 0xFFF4A0))
    burst_hp = st.add(hollow_piece(16, 16, 0xFFA030))
    burst_mp = st.add(hollow_piece(16, 16, 0xC8F040))
    hbar = st.add(flat_piece(12, 2, 0xFFE000))
    vbar = st.add(flat_piece(2, 12, 0xFFE000))
    small_cross = st.add(flat_piece(6, 2, 0xFFE000))
    at = lambda p, size: (p, -size // 2, -size // 2)
    F = lambda *parts: s.frame(list(parts))
    f_spark, f_spark2, f_star, f_big = F(at(spark, 12)), F(at(spark2, 20)), F(at(star, 8)), F(at(big, 32))
    acts = {
        0: [(f_spark, 1), (f_spark2, 1), (f_star, 1)],
        1: [(f_star, 1), (f_spark, 1), (f_spark2, 1)],
        2: [(f_star, 1), (f_star, 1)],
        3: [(F(at(soul, 8)), 2), (F((soul, -4, -5)), 2)],
        4: [(F(at(hp, 8)), 2), (F((hp, -4, -5)), 2)],
        5: [(F(at(mp, 8)), 2), (F((mp, -4, -5)), 2)],
        6: [(F(at(burst_soul, 16)), 1), (f_spark2, 1), (f_star, 1)],
        7: [(F(at(burst_hp, 16)), 1), (f_spark2, 1), (f_star, 1)],
        8: [(F(at(burst_mp, 16)), 1), (f_spark2, 1), (f_star, 1)],
        9: [(f_spark, 1), (f_spark2, 1), (f_big, 1)],
        10: [(f_spark2, 1), (f_big, 1), (f_big, 1)],
        11: [(f_star, 1), (f_spark, 1), (f_spark2, 1)],
        12: [(f_spark, 1), (f_big, 1), (f_big, 1)],
        13: [(F((hbar, -6, -1), (vbar, -1, -6)), 2), (F((small_cross, -3, -1)), 2)],
        14: [(f_big, 1), (f_spark2, 1), (f_big, 1)],
        15: [(f_spark2, 1), (f_star, 1), (f_spark2, 1)],
    }
    for i in range(16):
        s.set_action(i, acts[i])


# --- sprite 41: code entry digits and the alert mark --------------------------------------------

SEGMENTS = {
    '0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abgcd', '4': 'fgbc',
    '5': 'afgcd', '6': 'afgedc', '7': 'abc', '8': 'abcdefg', '9': 'abcfgd',
}


def seven_segment(c, x, y, digit, rgb):
    w, h, t = 12, 20, 2
    seg = {
        'a': (x + t, y, w - 2 * t, t), 'g': (x + t, y + h // 2 - 1, w - 2 * t, t),
        'd': (x + t, y + h - t, w - 2 * t, t), 'f': (x, y + t, t, h // 2 - t),
        'b': (x + w - t, y + t, t, h // 2 - t), 'e': (x, y + h // 2 + 1, t, h // 2 - t - 1),
        'c': (x + w - t, y + h // 2 + 1, t, h // 2 - t - 1),
    }
    for k in SEGMENTS[digit]:
        c.rect(*seg[k], rgb)


def button_piece(bg, fg, digit):
    def draw(c, x, y):
        c.rect(x, y, 28, 28, bg)
        c.frame(x, y, 28, 28, darker(bg, 0.5))
        if digit is not None:
            seven_segment(c, x + 8, y + 4, digit, fg)
    return (28, 28, draw)


def code_sprite():
    s = new_sprite(41, 'code')
    st = s.strip
    styles = [(0x5A5A5A, 0xFFFFFF), (0xFFD800, 0x202020), (0x30A040, 0xFFFFFF),
              (0xC02828, 0xFFFFFF), (0x701818, 0xFFE040)]
    pieces = [[st.add(button_piece(bg, fg, str(d))) for d in range(10)] for bg, fg in styles]
    success = st.add(button_piece(0x40E060, 0xFFFFFF, None))
    blank = st.add(button_piece(0x303030, 0xFFFFFF, None))
    alert = st.add(box_piece(14, 22, 0xE02020, mark=False))
    alert_bar = st.add(flat_piece(4, 10, 0xFFFFFF))
    alert_dot = st.add(flat_piece(4, 4, 0xFFFFFF))
    at = lambda p: s.frame([(p, -14, -14)])
    for d in range(10):
        s.set_action(d, [(at(pieces[0][d]), 3), (at(pieces[0][d]), 3)])
        s.set_action(10 + d, [(at(pieces[1][d]), 2), (at(pieces[0][d]), 2)])
        s.set_action(20 + d, [(at(pieces[2][d]), 3), (at(pieces[2][d]), 3)])
        s.set_action(30 + d, [(at(pieces[3][d]), 3), (at(pieces[3][d]), 3)])
        s.set_action(40 + d, [(at(pieces[4][d]), 2), (at(pieces[3][d]), 2)])
    s.set_action(50, [(at(success), 2), (at(success), 2)])
    for i in range(51, 61):
        s.set_action(i, [(at(blank), 3), (at(blank), 3)])
    mark = s.frame([(alert, -7, -22), (alert_bar, -2, -19), (alert_dot, -2, -7)])
    mark2 = s.frame([(alert, -7, -24), (alert_bar, -2, -21), (alert_dot, -2, -9)])
    s.set_action(61, [(mark, 2), (mark2, 2)])


# --- sprites 47 and 48: HUD buttons and the stat cursor -----------------------------------------

def hud_sprites():
    s = new_sprite(47, 'hudbuttons')
    st = s.strip

    def icon(bg, mark):
        def draw(c, x, y):
            c.rect(x, y, 24, 24, bg)
            c.frame(x, y, 24, 24, darker(bg, 0.5))
            c.rect(x + 7, y + 7, 10, 10, mark)
        return (24, 24, draw)

    dim = 0x404040
    pieces = [
        st.add(icon(dim, 0x6080C0)), st.add(icon(0x4060E0, 0xFFFFFF)),   # skill 0
        st.add(icon(dim, 0xC06080)), st.add(icon(0xE04080, 0xFFFFFF)),   # skill 1
        st.add(icon(dim, 0x80C060)), st.add(icon(0x60C040, 0xFFFFFF)),   # skill 2
        st.add(icon(0x606060, 0xC0D0FF)), st.add(icon(0x606060, 0xFFC080)),  # stances
        st.add(icon(0xE0C020, 0xFFFFFF)), st.add(icon(dim, 0x707070)),   # souls
    ]
    F = [s.frame([(p, -12, -12)]) for p in pieces]
    s.set_action(0, [(F[0], 4), (F[0], 4)])
    s.set_action(1, [(F[1], 2), (F[0], 2)])
    s.set_action(2, [(F[2], 4), (F[2], 4)])
    s.set_action(3, [(F[3], 2), (F[2], 2)])
    s.set_action(4, [(F[4], 4), (F[4], 4)])
    s.set_action(5, [(F[5], 2), (F[4], 2)])
    s.set_action(6, [(F[6], 4), (F[6], 4)])
    s.set_action(7, [(F[7], 4), (F[7], 4)])
    s.set_action(8, [(F[8], 2), (F[9], 2)])
    s.set_action(9, [(F[9], 4), (F[9], 4)])

    s = new_sprite(48, 'cursor')
    arrow = s.strip.add(flat_piece(6, 12, 0xFFFFFF))
    tip = s.strip.add(flat_piece(3, 6, 0xFFE040))
    a = s.frame([(arrow, -3, -3), (tip, -1, 0)])
    b = s.frame([(arrow, -3, -4), (tip, -1, -1)])
    for i in range(3):
        s.set_action(i, [(a, 2), (b, 2)])


# ---------------------------------------------------------------------------------------------
# Maps
# ---------------------------------------------------------------------------------------------

# tile graphics (frames of a level's tile strip)
SKY, SKY2, GROUND, GRASS, PLANK, BLOCK, BLOCK_TOP, WALL = range(8)
BUSH, LAMP = 0, 1           # item tiles
EMPTY, SOLID, ONEWAY = 0, 10, 17   # collision types


def tile_strip(name, sky, ground, grass, block):
    st = Strip('tiles/' + name)

    def plain(rgb, dot=None, top=None, border=None):
        def draw(c, x, y):
            c.rect(x, y, 16, 16, rgb)
            if top:
                c.rect(x, y, 16, 4, top)
            if border:
                c.frame(x, y, 16, 16, border)
            if dot:
                c.rect(x + 5, y + 6, 1, 1, dot)
        return (16, 16, draw)

    def plank(c, x, y):
        c.rect(x, y, 16, 16, sky)
        c.rect(x, y, 16, 6, 0xB89060)
        c.rect(x, y + 5, 16, 1, 0x6A4A2A)

    def bush(c, x, y):
        c.rect(x + 2, y + 8, 12, 8, darker(grass, 0.8))
        c.rect(x + 4, y + 5, 8, 4, grass)

    def lamp(c, x, y):
        c.rect(x + 7, y + 4, 2, 12, 0x505050)
        c.rect(x + 5, y + 1, 6, 4, 0xFFE890)

    st.add(plain(sky))
    st.add(plain(sky, dot=0xE0E0FF))
    st.add(plain(ground))
    st.add(plain(ground, top=grass))
    st.add((16, 16, plank))
    st.add(plain(block, border=darker(block, 0.6)))
    st.add(plain(block, top=lighter(block, 0.3), border=darker(block, 0.6)))
    st.add(plain(darker(block, 0.7), border=darker(block, 0.4)))
    st.add((16, 16, bush))
    st.add((16, 16, lamp))
    STRIPS_MAP.append(st)
    return st


STRIPS_MAP = []


class Level:
    def __init__(self, w, h, strip):
        self.w, self.h, self.strip = w, h, strip
        self.g = [[SKY2 if (x * 7 + y * 13) % 23 == 0 else SKY for x in range(w)] for y in range(h)]
        self.items = [[-1] * w for _ in range(h)]
        self.col = [[EMPTY] * w for _ in range(h)]

    def solid(self, x0, y0, x1, y1, top=BLOCK_TOP, body=BLOCK):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.g[y][x] = top if y == y0 else body
                self.col[y][x] = SOLID

    def ground(self, row):
        for y in range(row, self.h):
            for x in range(self.w):
                self.g[y][x] = GRASS if y == row else GROUND
                self.col[y][x] = SOLID

    def walls(self):
        for y in range(self.h):
            for x in (0, self.w - 1):
                self.g[y][x] = WALL
                self.col[y][x] = SOLID

    def oneway(self, x0, x1, row):
        for x in range(x0, x1 + 1):
            self.g[row][x] = PLANK
            self.col[row][x] = ONEWAY

    def item(self, x, y, tile):
        self.items[y][x] = tile

    def encode(self):
        strip = self.strip
        out = struct.pack('>HHB', self.w, self.h, 2)
        out += struct.pack('>B', 1) + strip.record()
        # ground: cell value v -> definition v (transform 0) -> strip 0, frame v
        out += struct.pack('>H', 8) + b''.join(struct.pack('>bb', v, 0) for v in range(8))
        out += struct.pack('>H', 8) + b''.join(struct.pack('>bb', 0, v) for v in range(8))
        # items: cell value i -> definition i -> strip 0, frame 8 + i
        out += struct.pack('>H', 2) + b''.join(struct.pack('>bb', i, 0) for i in range(2))
        out += struct.pack('>H', 2) + b''.join(struct.pack('>bb', 0, 8 + i) for i in range(2))
        out += bytes((v & 0xff) for row in self.g for v in row)
        out += bytes((v & 0xff) for row in self.items for v in row)
        out += bytes(v for row in self.col for v in row)
        return out


GATE = (36, 12, 37, 16)     # level 0: the stone gate (columns, rows) that a script opens


def level0_map():
    m = Level(200, 20, tile_strip('level0', 0x243048, 0x6A4A2A, 0x3E9A40, 0x7A7A80))
    m.ground(17)
    m.walls()
    m.oneway(28, 35, 14)            # platform A, top y 224
    m.solid(60, 15, 61, 16)         # step B, top y 240
    m.solid(96, 9, 105, 16)         # ledge C, top y 144 (reached with the lift)
    m.oneway(110, 115, 9)           # platform after the crumbling blocks, top y 144
    m.solid(140, 15, 143, 16)       # step D, top y 240
    m.solid(GATE[0], GATE[1], GATE[2], GATE[3], top=WALL, body=WALL)   # the gate, opened by a script
    for x in (5, 19, 44, 77, 122, 151, 170, 188):
        m.item(x, 16, BUSH)
    for x in (14, 90, 182):
        m.item(x, 16, LAMP)
    return m


def level1_map():
    m = Level(40, 20, tile_strip('level1', 0x301E30, 0x5A4636, 0x7A9A50, 0x8A7060))
    m.ground(17)
    m.walls()
    m.oneway(18, 22, 14)
    for x in (6, 25, 33):
        m.item(x, 16, BUSH)
    m.item(12, 16, LAMP)
    return m


# ---------------------------------------------------------------------------------------------
# Actor classes and rows
# ---------------------------------------------------------------------------------------------

# class flags: 1 attackable, 4 counts for the alert, 8 terrain physics, 16 carrier, 32 blocker
CLASSES = [
    # name,       type, sprite, flags
    ('hero',         0,  0, 8 | 32),
    ('enemy51',     51,  1, 1 | 4 | 8),
    ('bolt51',      51,  2, 0),
    ('enemy52',     52,  3, 1 | 4 | 8),
    ('enemy55',     55,  4, 1 | 4 | 8),
    ('enemy58',     58,  5, 1 | 4 | 8),
    ('enemy53',     53,  6, 1 | 4),
    ('enemy56',     56,  7, 1 | 4),
    ('enemy57',     57,  8, 1 | 4),
    ('shot59',      59,  9, 0),
    ('boss70',      70, 10, 1 | 4),
    ('orb71',       71, 11, 0),
    ('platform21',  21, 12, 32),
    ('crumble22',   22, 13, 0),
    ('thrown28',    28, 14, 8),
    ('pot32',       32, 15, 1),
    ('rock35',      35, 16, 0),
    ('crate36',     36, 17, 0),
    ('trap38',      38, 18, 0),
    ('laser39',     39, 27, 0),
    ('water40',     40, 20, 0),
    ('save103',    103, 21, 0),
    ('sign104',    104, 22, 0),
    ('zone3',        3, 23, 0),
    ('scroll4',      4, 23, 0),
    ('trigger5',     5, 23, 0),
    ('npc',          0, 26, 0),
    # script events (tools/genscript.py): plain actors that only check triggers
    ('event',        0, 23, 0),
    ('lever',        0, 27, 0),
    ('chest',        0, 17, 0),
    ('stele',        0, 22, 0),
]
CLASS = dict((c[0], i) for i, c in enumerate(CLASSES))

# actor flags (row [2]): 1 faces left, 2 disabled, 4 always active, 8 visible, 32 no think,
# 64 held by an arena, 128 counted while alive (arena spawn cap)
LEFT, PERSIST, VISIBLE, NOTHINK, ARENA, COUNTED = 1, 4, 8, 32, 64, 128
TEMPLATE = PERSIST | NOTHINK
ROW_LENGTH = 49
KIND_OBJECT, KIND_ENEMY, KIND_HERO = 10, 20, 30


class Actors:
    def __init__(self):
        self.rows = []
        self.ids = {}

    def add(self, name, cls, x, y, box, flags=VISIBLE, kind=KIND_ENEMY, anim=0, action=0,
            group=-1, eye=0, params=None):
        """box: zone (left, top, right, bottom) in world pixels: where the actor is activated and,
        for sight-driven classes, what it watches. params: property key (16399..) -> value."""
        r = [0] * ROW_LENGTH
        r[0] = CLASS[cls]
        r[1] = eye
        r[2] = flags
        r[3] = action
        r[4] = kind
        r[5] = group
        r[7] = anim
        r[8] = x
        r[9] = y
        r[10:14] = list(box)
        for key, value in (params or {}).items():
            r[key - 16384] = value
        self.ids[name] = len(self.rows)
        self.rows.append((name, r))
        return len(self.rows) - 1

    def __getitem__(self, name):
        return self.ids[name]

    def encode(self):
        out = struct.pack('>H', len(self.rows))
        for name, r in self.rows:
            out += struct.pack('>H', len(r)) + struct.pack('>%dh' % len(r), *r)
        return out


OFFSTAGE = (-64, -64, -48, -48)   # a zone box the camera never meets


def around(x, y, left, up, right=None, down=0):
    return (x - left, y - up, x + (left if right is None else right), y + down)


GROUND_Y = 272


def ground_ai(hp, atk, more=None):
    """Class parameters of the table-driven ground kinds (52, 55; 58 reads the same keys)."""
    p = {
        16399: hp, 16400: atk,
        16401: 30,   # attack in mode 0 (animation 9) below this roll
        16402: 0,    # mode 1 (animation 10, lunge)
        16403: 0,    # mode 2 (animation 11, shot)
        16404: 55,   # walk
        16405: 80,   # chase
        16406: 95,   # leave the alert: idle, or turn and walk (choice 9)
        16407: 100,  # idle
        16408: 0,    # guard (action 6 has no branch: keep 0)
        16409: 10,   # counter chance when hit
        16410: 30,   # counter-attack chance after a flinch
        16412: 0,    # retreat chance at low health
        16413: 10,   # turn and walk away chance
        16414: 20,   # low health for retreat
        16415: 10,   # walk time
        16416: 5,    # jump time
        16417: 8,    # chase time
        16418: 6,    # idle time
        16419: 120,  # sight range
        16420: 40,   # mode 0 reach
        16421: 60,   # mode 1 reach
        16422: 160,  # mode 2 reach
        16423: 12,   # too close: jump back
        16424: 0,    # low health that releases the child
        16425: -1,   # child actor (-1 none)
        16426: 0,    # dormant entrance mode (0 awake)
        16427: -1,   # projectile template actor
        16429: 40,   # lunge range (58: jump back range)
        16430: 10,   # entrance wait
        16431: 1,    # drop mode (0 HP or MP, 1 souls, 2 HP, 3 MP)
        16432: 3,    # drop count
    }
    p.update(more or {})
    return p


def common_actors(a, hero_x, hero_y):
    a.add('hero', 'hero', hero_x, hero_y, around(hero_x, hero_y, 8, 40), flags=PERSIST | VISIBLE,
          kind=KIND_HERO, eye=-30, anim=0)


def level0_actors():
    """Level 0: a side-scroller 3200 x 320, floor top at y 272. Row 0 is the hero; templates
    (always active, never drawn, no think) follow; then the level from left to right."""
    a = Actors()
    Y = GROUND_Y
    common_actors(a, 112, Y)
    # templates: spawned copies take class, parameters and start animation from them
    a.add('T_bolt51', 'bolt51', 24, 40, around(24, 40, 8, 8), flags=TEMPLATE, anim=16)
    a.add('T_shot59', 'shot59', 40, 40, around(40, 40, 8, 8), flags=TEMPLATE, params={16399: 10})
    a.add('T_orb71', 'orb71', 56, 40, around(56, 40, 8, 8), flags=TEMPLATE, params={16399: 12})
    a.add('T_52', 'enemy52', 72, 40, around(72, 40, 10, 34), flags=TEMPLATE, anim=4,
          params=ground_ai(60, 6, {16432: 2}))
    a.add('T_52arena', 'enemy52', 1200, Y, around(1200, Y, 10, 34), flags=TEMPLATE | ARENA | COUNTED,
          anim=4, params=ground_ai(60, 6))
    a.add('T_55ambush', 'enemy55', 88, 40, (2150, 150, 2300, Y), flags=TEMPLATE, anim=22,
          params=ground_ai(90, 9, {16402: 35, 16404: 60, 16405: 85, 16426: 1, 16412: 30,
                                     16414: 25, 16431: 0, 16432: 2}))
    a.add('T_boss70', 'boss70', 3050, 200, around(3050, 200, 22, 56), flags=TEMPLATE | ARENA, anim=3,
          params={16399: 600, 16405: 35, 16406: 35, 16407: 35, 16413: 12,
                  16414: a['T_shot59'], 16415: a['T_orb71'], 16416: a['T_52'],
                  16419: 1, 16420: 5})
    # the level, left to right
    a.add('water', 'water40', 48, Y, around(48, Y, 32, 12), kind=KIND_OBJECT)
    a.add('save1', 'save103', 240, Y, (216, 200, 264, Y), kind=KIND_OBJECT)
    a.add('crate', 'crate36', 400, Y, around(400, Y, 12, 24), kind=KIND_OBJECT,
          params={16399: 1, 16400: 2})
    a.add('pot1', 'pot32', 512, 224, around(512, 224, 10, 20), kind=KIND_OBJECT,
          params={16399: 1, 16400: 30, 16401: -1, 16402: 0, 16403: 0, 16404: 3})
    a.add('lookahead', 'zone3', 700, Y, (620, 0, 780, 320), flags=0, kind=0,
          params={16399: 0, 16400: 0, 16401: 3, 16402: 11, 16419: -1})
    a.add('e51', 'enemy51', 860, Y, (700, 150, 1020, Y), anim=3,
          params={16399: 70, 16400: 0, 16401: 100, 16402: 70, 16403: 0, 16404: 60, 16405: 0,
                  16406: -1, 16407: 0})
    a.add('e51turret', 'enemy51', 976, 240, (900, 150, 1060, 250), flags=VISIBLE | LEFT, anim=2,
          params={16399: 50, 16400: 0, 16401: 150, 16402: 150, 16403: 0, 16404: 0, 16405: 1,
                  16406: a['T_bolt51'], 16407: 0})
    a.add('arena1', 'zone3', 1120, Y, (1112, 0, 1128, 320), flags=0, kind=0,
          params={16404: 40, 16406: 1, 16412: a['T_52arena'], 16413: 90, 16414: -1, 16415: 60,
                  16416: -1, 16417: 60, 16418: 2, 16419: -1})
    a.add('e52', 'enemy52', 1180, Y, (1000, 150, 1420, Y), flags=VISIBLE | LEFT | ARENA, anim=4,
          params=ground_ai(80, 8))
    a.add('e55', 'enemy55', 1240, Y, (1000, 150, 1440, Y), flags=VISIBLE | LEFT | ARENA, anim=4,
          params=ground_ai(100, 10, {16401: 20, 16402: 40, 16404: 60, 16405: 85, 16409: 15,
                                       16410: 40, 16412: 30, 16414: 25, 16419: 140, 16421: 70,
                                       16431: 0, 16432: 2}))
    a.add('rock', 'rock35', 1360, 96, (1340, 0, 1380, Y), flags=VISIBLE, kind=KIND_OBJECT,
          params={16399: 20, 16400: -1, 16401: 0, 16402: 1, 16403: 2})
    a.add('trap', 'trap38', 1420, Y, (1396, 200, 1444, Y), kind=KIND_OBJECT,
          params={16399: 8, 16400: 15})
    a.add('sign', 'sign104', 1470, Y, (1440, 150, 1540, Y), flags=0, kind=KIND_OBJECT)
    a.add('lift', 'platform21', 1504, Y, (1470, 120, 1540, Y), kind=KIND_OBJECT,
          params={16399: 1, 16400: 2, 16401: 120, 16402: 0, 16403: 40})
    a.add('laser', 'laser39', 1552, 144, (1536, 60, 1700, 144), kind=KIND_OBJECT,
          params={16399: 3, 16405: 30, 16406: 20, 16407: 15})
    a.add('pot2', 'pot32', 1660, 144, around(1660, 144, 10, 20), kind=KIND_OBJECT,
          params={16399: 1, 16400: 30, 16401: -1, 16402: 0, 16403: 3, 16404: 3})
    a.add('crumble1', 'crumble22', 1712, 160, (1696, 100, 1728, 160), kind=KIND_OBJECT,
          params={16400: 8, 16401: 12})
    a.add('crumble2', 'crumble22', 1744, 160, (1728, 100, 1760, 160), kind=KIND_OBJECT,
          params={16400: 8, 16401: 12})
    a.add('e53', 'enemy53', 1900, 180, (1780, 0, 2060, 320), flags=VISIBLE | LEFT,
          params={16399: 60, 16401: 60, 16402: 70, 16403: 20, 16404: 10, 16405: 30, 16406: 45,
                  16407: 75, 16408: 90, 16409: 100, 16410: 0, 16411: 8, 16412: a['T_shot59'],
                  16413: -1, 16414: 0, 16415: 0, 16416: 3, 16417: 2, 16418: 10})
    a.add('thrown', 'thrown28', 2000, 120, (2040, 150, 2120, Y), flags=0, kind=KIND_OBJECT,
          params={16399: 0, 16400: 7, 16401: 15})
    a.add('ambush', 'trigger5', 2200, Y, (2180, 150, 2220, Y), flags=0, kind=0,
          params={16399: a['T_55ambush'], 16400: 0})
    a.add('e58', 'enemy58', 2360, Y, (2150, 100, 2420, Y), flags=VISIBLE | LEFT, anim=4,
          params=ground_ai(60, 8, {16401: 60, 16406: 20, 16418: 12, 16419: 200, 16429: 40,
                                     16427: a['T_shot59'], 16431: 2, 16432: 2}))
    a.add('e56', 'enemy56', 2420, Y, (2300, 150, 2500, Y), flags=VISIBLE | LEFT,
          params={16399: 60, 16400: 40, 16401: a['T_52'], 16402: 1, 16403: 1, 16404: 4})
    a.add('e57', 'enemy57', 2480, 150, (2380, 0, 2700, 320), flags=VISIBLE | LEFT,
          params={16399: 40, 16400: a['T_shot59']})
    a.add('scroll', 'scroll4', 2760, Y, (2740, 0, 2780, 320), flags=0, kind=0,
          params={16399: 3, 16400: 2, 16401: 0, 16402: 0})
    a.add('save2', 'save103', 2920, Y, (2896, 200, 2944, Y), kind=KIND_OBJECT)
    a.add('arena2', 'zone3', 3000, Y, (2990, 0, 3010, 320), flags=0, kind=0,
          params={16404: 120, 16406: 1, 16412: a['T_boss70'], 16413: 1, 16414: -1, 16415: -1,
                  16416: -1, 16417: 1, 16418: 1, 16419: -1})
    # script events (tools/genscript.py); row [5] is the event group of their triggers
    a.add('soldier', 'npc', 184, Y, around(184, Y, 40, 60), flags=VISIBLE | LEFT, kind=KIND_OBJECT,
          group=0)
    a.add('hermit', 'npc', 330, Y, around(330, Y, 40, 60), flags=VISIBLE | LEFT, kind=KIND_OBJECT,
          group=1)
    a.add('lever', 'lever', 556, 256, around(556, 256, 30, 40), flags=VISIBLE, kind=KIND_OBJECT,
          group=2)
    a.add('watch', 'event', 660, Y, around(660, Y, 40, 60), flags=0, kind=0, group=3,
          params={16399: 0})
    # the cutscene's actors: a zone the camera never meets, so only the scene brings them in
    a.add('fleer', 'npc', 800, Y, OFFSTAGE, flags=0, kind=KIND_OBJECT)
    a.add('scout', 'enemy52', 880, Y, OFFSTAGE, flags=LEFT, anim=4, params=ground_ai(60, 6))
    a.add('chest', 'chest', 2860, Y, around(2860, Y, 40, 60), flags=VISIBLE, kind=KIND_OBJECT, group=4)
    a.add('exit', 'event', 3168, Y, (3140, 150, 3184, Y), flags=0, kind=0, group=5)
    return a


def level1_actors():
    """Level 1: a small village 640 x 320 that the scripts lead into."""
    a = Actors()
    Y = GROUND_Y
    common_actors(a, 64, Y)
    a.add('villager', 'npc', 300, Y, (260, 150, 340, Y), flags=VISIBLE | LEFT, kind=KIND_OBJECT)
    a.add('save', 'save103', 160, Y, (136, 200, 184, Y), kind=KIND_OBJECT)
    a.add('sign', 'sign104', 420, Y, (390, 150, 460, Y), flags=0, kind=KIND_OBJECT)
    a.add('e52', 'enemy52', 520, Y, (440, 150, 620, Y), flags=VISIBLE | LEFT, anim=4,
          params=ground_ai(60, 6))
    # script events (tools/genscript.py)
    a.add('intro', 'event', 64, Y, around(64, Y, 20, 40), flags=PERSIST, kind=0, group=0)
    a.add('stele', 'stele', 120, Y, around(120, Y, 30, 50), flags=VISIBLE, kind=KIND_OBJECT, group=1)
    a.add('talk', 'event', 300, Y, around(300, Y, 40, 60), flags=0, kind=0, group=2)
    a.add('poster', 'stele', 470, Y, around(470, Y, 30, 50), flags=VISIBLE, kind=KIND_OBJECT, group=3)
    a.add('guard', 'enemy52', 560, Y, (480, 150, 630, Y), flags=VISIBLE | LEFT, anim=4, group=4,
          params=ground_ai(60, 6))
    a.add('gate', 'event', 612, Y, (588, 150, 630, Y), flags=0, kind=0, group=5)
    return a


def scene_track(records):
    """records: (time, animation, x, y, flags); flags 1 face left, 2 hide, 4 stop and sleep, 8 stop."""
    out = b''
    for t, anim, x, y, f in records:
        out += struct.pack('>hBBhhB', t, anim, 0, x, y, f)
    return out


def level1_scenes(a):
    # scene 0: the villager walks toward the hero
    return [(40, [(a['villager'], [(0, 1, 300, GROUND_Y, 1), (30, 0, 220, GROUND_Y, 1),
                                   (40, 0, 220, GROUND_Y, 1)])])]


def level0_scenes(a):
    # scene 0: a villager flees past the hero; an imperial scout chasing him stops, sees the hero
    # and runs back (genscript.py plays it from the 'watch' trigger)
    Y = GROUND_Y
    return [(48, [(a['fleer'], [(0, 1, 800, Y, 1), (28, 1, 520, Y, 1), (29, 1, 520, Y, 2 | 4 | 1)]),
                  (a['scout'], [(0, 5, 880, Y, 1), (8, 5, 880, Y, 1), (24, 5, 720, Y, 1),
                                (30, 4, 720, Y, 1), (33, 4, 720, Y, 0), (44, 5, 900, Y, 0),
                                (45, 5, 900, Y, 2 | 4)])])]


SCENE0 = {'flight': 0}      # level 0 scenes by name (genscript.py)
SCENE1 = {'villager': 0}    # level 1 scenes by name


# ---------------------------------------------------------------------------------------------
# Files
# ---------------------------------------------------------------------------------------------

LEVEL0_SPRITES = list(range(0, 19)) + list(range(20, 26)) + [26, 27, 34, 41, 47, 48]
LEVEL1_SPRITES = [0, 3, 21, 22, 23, 24, 25, 26, 34, 41, 47, 48]
PORTRAIT_SPRITE = 24
TEXT_ANIM_SPRITE = 25
TEXT_STYLES = [(0, 0), (15, 0), (11, 0), (6, 0), (0, 1), (15, 2)]
QUESTIONS = [
    (u'\u8981\u524d\u5f80\u4e0b\u4e00\u5173\u5417\uff1f', [u'\u662f', u'\u5426']),
    (u'\u8981\u548c\u6751\u6c11\u8bf4\u8bdd\u5417\uff1f', [u'\u8bf4\u8bdd', u'\u79bb\u5f00']),
    (u'老人：你可知道，阿尔盖亚帝国为何偏偏选在此时攻打伊利斯？', [u'为了伊利斯的宝藏', u'为了拆散两国的联盟']),
    (u'石碑上刻着历代英雄的名字。要查看英雄榜吗？（看完回到主菜单）', [u'查看', u'离开']),
]

QUESTION = {'next': 0, 'talk': 1, 'hermit': 2, 'stele': 3}   # question numbers by name
PICTURE_SPRITE, PICTURE_ACTION = 19, 2    # the caption picture (sprite 19, picture_sprite)


def write(name, data):
    path = os.path.join(RES, 'bin', name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def level_block(data):
    return struct.pack('>i', len(data)) + data


def main():
    hero_sprite()
    enemy_sprites()
    object_sprites()
    effect_sprite()
    code_sprite()
    hud_sprites()
    for sid in SPRITES:
        # the canvas keeps caption pictures in tables of 20 (sprites and strips)
        assert sid >= 20 or SPRITES[sid].strip_id < 20
    for st in STRIPS:
        st.build()

    anim = struct.pack('>H', len(STRIPS)) + b''.join(st.record() for st in STRIPS)
    anim += struct.pack('>H', SPRITE_COUNT)
    for i in range(SPRITE_COUNT):
        if i in SPRITES:
            anim += level_block(SPRITES[i].encode())
        else:
            anim += struct.pack('>i', 0)
    write('animation.bin', anim)

    maps = [level0_map(), level1_map()]
    for st in STRIPS_MAP:
        st.build()
    write('map.bin', struct.pack('>H', len(maps)) + b''.join(level_block(m.encode()) for m in maps))

    base = struct.pack('>HH', SPRITE_COUNT, len(STRIPS))
    base += struct.pack('>H', 2)
    for ids in (LEVEL0_SPRITES, LEVEL1_SPRITES):
        base += struct.pack('>H', len(ids)) + struct.pack('>%dh' % len(ids), *ids)
    base += struct.pack('>hh', PORTRAIT_SPRITE, TEXT_ANIM_SPRITE)
    base += struct.pack('>H', len(TEXT_STYLES)) + b''.join(struct.pack('>hh', *s) for s in TEXT_STYLES)
    base += struct.pack('>i', 0)
    write('base.bin', base)

    levels = [level0_actors(), level1_actors()]
    actor = struct.pack('>H', len(CLASSES)) + b''.join(struct.pack('>hhh', c[1], c[2], c[3])
                                                      for c in CLASSES)
    actor += struct.pack('>H', len(levels)) + b''.join(level_block(a.encode()) for a in levels)
    write('actor.bin', actor)

    scene = struct.pack('>H', len(QUESTIONS))
    for text, options in QUESTIONS:
        scene += utf(text) + struct.pack('>H', 0) + struct.pack('>B', len(options))
        scene += b''.join(utf(o) for o in options)
    scenes = [level0_scenes(levels[0]), level1_scenes(levels[1])]
    scene += struct.pack('>H', len(scenes))
    for level_scenes in scenes:
        block = struct.pack('>H', len(level_scenes))
        for length, members in level_scenes:
            block += struct.pack('>hB', length, len(members))
            for actor_id, records in members:
                block += struct.pack('>hH', actor_id, len(records)) + scene_track(records)
        scene += level_block(block)
    write('scene.bin', scene)

    for n, a in enumerate(levels):
        print('level %d actors:' % n)
        for i, (name, r) in enumerate(a.rows):
            print('  %2d %-12s class %-11s x %4d y %3d flags %3d' % (i, name, CLASSES[r[0]][0], r[8],
                                                                     r[9], r[2]))

    import genscript
    genscript.main()


if __name__ == '__main__':
    main()

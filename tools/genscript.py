#!/usr/bin/env python3
"""Writes src/main/resources/bin/script.bin, the data of the script engine
(engine.core.script.SoundManager): per level its texts, triggers and event scripts.

Run from anywhere: python3 tools/genscript.py (tools/gendata.py runs it too). Actor ids, scene
and question numbers come from tools/gendata.py by name.

Layout (DataOutputStream, big-endian):

    s16 varCount; varCount x s8 variableKinds (2 = reset on each level load); s16 switchCount
    s16 levelCount; per level: s32 byte length of the block, then
      s16 textCount;    per text: UTF text, s16 n, n x s16 signs (triples: char index, kind, arg)
      s16 triggerCount; per trigger: s16 group, condition, argument, script, switch (-1 none)
      s16 scriptCount;  per script: s16 length, length bytes of commands

A trigger belongs to the actors whose row [5] (event group) equals its group. Conditions:
0 the hero's box meets the actor's (widened by argument pixels; fires on entering), 1 the actor's
action became argument, 2 the actor died, 3 the actor appeared (was started). A trigger that fires
sets its switch, and a set switch keeps it from firing again.

A command is an opcode byte and a fixed number of s16 operands (OPS); a jump operand is a byte
offset in the same script. Text markup: '|' new line, '@n' the speaker plays animation n-1,
'<n>' text style n (GameData.textStyles), '</>' back to style 0.
"""
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gendata  # noqa: E402

OUT = os.path.join(gendata.RES, 'bin', 'script.bin')

# opcode: (number, operand names)
OPS = {
    'END': (0, ()),
    'DIALOG': (1, ('kind', 'speaker', 'align', 'portrait', 'text')),
    'QUESTION': (2, ('question',)),
    'IF_ANSWER': (3, ('question', 'answer', 'target')),
    'JUMP': (4, ('target',)),
    'SET_VAR': (5, ('var', 'value')),
    'ADD_VAR': (6, ('var', 'value')),
    'IF_VAR': (7, ('var', 'value', 'target')),
    'SET_SW': (8, ('switch', 'value')),
    'IF_SW': (9, ('switch', 'target')),
    'CAMERA': (10, ('x', 'y', 'speed')),
    'SCENE': (11, ('scene', 'focus')),
    'PICTURE': (12, ('sprite', 'frame', 'text', 'transition')),
    'PUZZLE': (13, ()),
    'MOVE': (14, ('actor', 'dx', 'dy', 'speed', 'anim')),
    'EFFECT': (15, ('actor', 'anim', 'loops', 'delay', 'after')),
    'WAIT': (16, ()),
    'SET_PROP': (17, ('actor', 'key', 'value')),
    'ACTIVATE': (18, ('actor',)),
    'SLEEP': (19, ('actor',)),
    'SET_TILE': (20, ('layer', 'col', 'row', 'tile')),
    'LEVEL': (21, ('level', 'x', 'y', 'dir')),
    'NAME_ENTRY': (22, ('var',)),
    'RANKING': (23, ()),
}

ON_TOUCH, ON_ACTION, ON_DEATH, ON_APPEAR = 0, 1, 2, 3
BOX, CENTRE = 0, 1                     # dialog kinds: bottom box with portrait, centred box
LEFT_SIDE, RIGHT_SIDE = 0, 1           # portrait side
# portraits (sprite 24 actions)
P_HERO, P_SOLDIER, P_HERMIT, P_VILLAGER, P_GUARD = 0, 1, 2, 1, 4
NO_PORTRAIT = -1

# variables: kind 0 kept for the whole game, 2 reset on each level load
VARIABLES = [
    ('score', 0),     # points for the name entry (plus 100 a kill)
    ('hermit', 2),    # level 0: the hermit has been met
    ('village', 2),   # level 1: the villager has been met
]
VAR = dict((name, i) for i, (name, kind) in enumerate(VARIABLES))
# switches: one a trigger (or a state), unique over all levels
SWITCHES = ['soldier', 'gate', 'gate_open', 'scene0', 'intro1', 'poster', 'guard_seen', 'guard', 'end1']
SW = dict((name, i) for i, name in enumerate(SWITCHES))


class Script:
    def __init__(self):
        self.code = bytearray()
        self.labels = {}
        self.fixups = []

    def label(self, name):
        self.labels[name] = len(self.code)
        return self

    def __getattr__(self, op):
        if op not in OPS:
            raise AttributeError(op)
        number, names = OPS[op]

        def emit(*args):
            assert len(args) == len(names), '%s takes %s' % (op, names)
            self.code.append(number)
            for name, value in zip(names, args):
                if name == 'target':
                    self.fixups.append((len(self.code), value))
                    value = 0
                self.code += struct.pack('>h', value)
            return self
        return emit

    def bytes(self):
        code = bytearray(self.code)
        for at, label in self.fixups:
            code[at:at + 2] = struct.pack('>h', self.labels[label])
        return bytes(code)


class Level:
    def __init__(self):
        self.texts = []
        self.triggers = []
        self.scripts = []

    def text(self, markup):
        plain, signs, i = '', [], 0
        while i < len(markup):
            c = markup[i]
            if c == '|':
                signs.append((len(plain), 0, 0))
            elif c == '@':
                i += 1
                signs.append((len(plain), 1, int(markup[i])))
            elif c == '<':
                close = markup.index('>', i)
                inner = markup[i + 1:close]
                signs.append((len(plain), 3, 0) if inner == '/' else (len(plain), 2, int(inner)))
                i = close
            else:
                plain += c
            i += 1
        at = [s[0] for s in signs]
        assert len(at) == len(set(at)), 'GameCanvas applies one sign a character: ' + markup
        self.texts.append((plain, signs))
        return len(self.texts) - 1

    def script(self, s):
        self.scripts.append(s.bytes())
        return len(self.scripts) - 1

    def trigger(self, group, condition, argument, script, switch=-1):
        self.triggers.append((group, condition, argument, script, switch))

    def encode(self):
        out = struct.pack('>h', len(self.texts))
        for plain, signs in self.texts:
            out += gendata.utf(plain) + struct.pack('>h', len(signs) * 3)
            for s in signs:
                out += struct.pack('>hhh', *s)
        out += struct.pack('>h', len(self.triggers))
        for t in self.triggers:
            out += struct.pack('>hhhhh', *t)
        out += struct.pack('>h', len(self.scripts))
        for code in self.scripts:
            out += struct.pack('>h', len(code)) + code
        return out


def gate_tiles(s):
    """Opens the stone gate of level 0: sky drawn, no collision (gendata.level0_map builds it)."""
    for col in range(gendata.GATE[0], gendata.GATE[2] + 1):
        for row in range(gendata.GATE[1], gendata.GATE[3] + 1):
            s.SET_TILE(0, col, row, gendata.SKY)
            s.SET_TILE(2, col, row, gendata.EMPTY)
    return s


def level0(l, a):
    hero = a['hero']
    # group 0, the soldier at the start: a dialog over two pages, a camera pan, an effect and a
    # move that play waits on, then he is put to sleep
    soldier = a['soldier']
    s = Script()
    s.DIALOG(BOX, soldier, LEFT_SIDE, P_SOLDIER, l.text(
        u'王子殿下，您总算赶到了！@3阿尔盖亚帝国的大军趁夜越过边境，伊利斯的城门已经失守，'
        u'公主的车队也下落不明。前面的山谷里到处是帝国的猎手，请您千万小心！'))
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'我明白了。这条山谷通向哪里？'))
    s.DIALOG(BOX, soldier, LEFT_SIDE, P_SOLDIER, l.text(u'您看那边——帝国的哨兵就守在前面的坡上。'))
    s.CAMERA(900, 170, 3072)
    s.DIALOG(BOX, soldier, LEFT_SIDE, P_SOLDIER, l.text(
        u'穿过他们的防线，山谷尽头就是通往边境要塞的路。'))
    s.CAMERA(200, 170, 4096)
    s.EFFECT(soldier, 1, 2, 0, 0)
    s.WAIT()
    s.DIALOG(BOX, soldier, LEFT_SIDE, P_SOLDIER, l.text(u'我去通知后面的弟兄们，殿下保重！'))
    s.MOVE(soldier, -110, 0, 3, 1)
    s.WAIT()
    s.SLEEP(soldier)
    s.END()
    l.trigger(0, ON_TOUCH, 16, l.script(s), SW['soldier'])

    # group 1, the hermit: a question whose two answers lead to different lines; met again, a
    # short line (a per-level variable)
    hermit = a['hermit']
    s = Script()
    s.IF_VAR(VAR['hermit'], 1, 'again')
    s.DIALOG(BOX, hermit, LEFT_SIDE, P_HERMIT, l.text(
        u'老人：等一等，年轻人。老朽在这山谷里住了六十年，有件事想考考你。'))
    s.QUESTION(gendata.QUESTION['hermit'])
    s.IF_ANSWER(gendata.QUESTION['hermit'], 1, 'right')
    s.DIALOG(BOX, hermit, LEFT_SIDE, P_HERMIT, l.text(
        u'老人：非也非也。帝国要的不是财宝，而是让萨沃和伊利斯永远不能联手。记住这一点吧。'))
    s.JUMP('done')
    s.label('right')
    s.DIALOG(BOX, hermit, LEFT_SIDE, P_HERMIT, l.text(
        u'老人：哈哈，正是！两国一旦联姻，帝国便再无可乘之机。你很聪明，去吧！'))
    s.ADD_VAR(VAR['score'], 500)
    s.label('done')
    s.SET_VAR(VAR['hermit'], 1)
    s.END()
    s.label('again')
    s.DIALOG(BOX, hermit, LEFT_SIDE, P_HERMIT, l.text(u'老人：该说的我都说了。快去吧，别让公主等太久。'))
    s.END()
    l.trigger(1, ON_TOUCH, 16, l.script(s))

    # group 2, the lever: a tile change (the gate opens). Its switch is kept, and each time the
    # lever appears an open gate is opened again (a map loaded anew has it closed)
    lever = a['lever']
    s = Script()
    s.IF_SW(SW['gate_open'], 'open')
    s.END()
    s.label('open')
    gate_tiles(s)
    s.END()
    l.trigger(2, ON_APPEAR, 0, l.script(s))
    s = Script()
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'墙上有一个生锈的机关，也许能打开前面的石门。'))
    s.EFFECT(lever, 2, 3, 0, 1)
    s.WAIT()
    gate_tiles(s)
    s.SET_SW(SW['gate_open'], 1)
    s.DIALOG(CENTRE, -1, 0, NO_PORTRAIT, l.text(u'轰隆隆——石门缓缓沉入了地下！'))
    s.END()
    l.trigger(2, ON_TOUCH, 8, l.script(s), SW['gate'])

    # group 3, past the gate: a cutscene with two actors (a villager flees, an imperial scout
    # spots the hero and runs back)
    watch = a['watch']
    s = Script()
    s.DIALOG(CENTRE, -1, 0, NO_PORTRAIT, l.text(u'（远处传来一阵急促的脚步声……）'))
    s.SCENE(gendata.SCENE0['flight'], watch)
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'是帝国的斥候！他跑回去报信了，得抓紧时间！'))
    s.END()
    l.trigger(3, ON_TOUCH, 24, l.script(s), SW['scene0'])

    # group 4, the stone chest before the last arena: the push puzzle
    s = Script()
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(
        u'一只刻满数字的石匣。推动四周的箭头，让中间的数字与“编码”一致，也许就能打开它。'))
    s.PUZZLE()
    l.trigger(4, ON_TOUCH, 8, l.script(s))

    # group 5, the end of the valley: the exit into level 1
    s = Script()
    s.QUESTION(gendata.QUESTION['next'])
    s.IF_ANSWER(gendata.QUESTION['next'], 0, 'go')
    s.END()
    s.label('go')
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'穿过这片山谷，就是边境要塞了。阿希莉娅，等着我！'))
    s.ADD_VAR(VAR['score'], 1000)
    s.LEVEL(1, 64, gendata.GROUND_Y, 1)
    s.END()
    l.trigger(5, ON_TOUCH, 24, l.script(s))
    return l


def level1(l, a):
    hero = a['hero']
    # group 0: on arrival
    s = Script()
    s.DIALOG(CENTRE, -1, 0, NO_PORTRAIT, l.text(u'边境要塞外的小村庄静得出奇。|村民们都躲到哪里去了？'))
    s.END()
    l.trigger(0, ON_APPEAR, 0, l.script(s), SW['intro1'])

    # group 1, the heroes' stele: the high-score table
    s = Script()
    s.QUESTION(gendata.QUESTION['stele'])
    s.IF_ANSWER(gendata.QUESTION['stele'], 0, 'show')
    s.END()
    s.label('show')
    s.RANKING()
    l.trigger(1, ON_TOUCH, 8, l.script(s))

    # group 2, by the villager: a question, then his scene (he is brought in first, and his row
    # keeps the place it ends at) and his story
    villager = a['villager']
    s = Script()
    s.IF_VAR(VAR['village'], 1, 'again')
    s.QUESTION(gendata.QUESTION['talk'])
    s.IF_ANSWER(gendata.QUESTION['talk'], 0, 'talk')
    s.END()
    s.label('talk')
    s.ACTIVATE(villager)
    s.SCENE(gendata.SCENE1['villager'], a['talk'])
    s.SET_PROP(villager, 8, 220)    # he stays where the scene left him (row x)
    s.DIALOG(BOX, villager, LEFT_SIDE, P_VILLAGER, l.text(
        u'您是萨沃的王子殿下？帝国的士兵昨天把村里的年轻人都抓走了，说要押到要塞去修城墙！'))
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'别怕，我这就去把他们救出来。'))
    s.SET_VAR(VAR['village'], 1)
    s.END()
    s.label('again')
    s.DIALOG(BOX, villager, LEFT_SIDE, P_VILLAGER, l.text(u'殿下，求求您救救他们！'))
    s.END()
    l.trigger(2, ON_TOUCH, 8, l.script(s))

    # group 3, the notice board: a caption picture
    s = Script()
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'告示栏上贴着一张画像……'))
    s.PICTURE(gendata.PICTURE_SPRITE, gendata.PICTURE_ACTION, l.text(
        u'帝国悬赏令：缉拿萨沃王子|索萨，生擒者赏金千两。|画像下面还有一行小字：|大将军亲自坐镇边境要塞。'), 0)
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'帝国的大将军……我记住你了。'))
    s.ADD_VAR(VAR['score'], 200)
    s.END()
    l.trigger(3, ON_TOUCH, 8, l.script(s), SW['poster'])

    # group 4, the guard at the gate: when he spots the hero (his action becomes 16), and when he
    # falls
    guard = a['guard']
    s = Script()
    s.DIALOG(BOX, guard, LEFT_SIDE, P_GUARD, l.text(u'守卫：站住！什么人敢闯帝国的要塞？'))
    s.END()
    l.trigger(4, ON_ACTION, 16, l.script(s), SW['guard_seen'])
    s = Script()
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'守门的士兵倒下了。要塞的大门就在前面！'))
    s.ADD_VAR(VAR['score'], 300)
    s.END()
    l.trigger(4, ON_DEATH, 0, l.script(s), SW['guard'])

    # group 5, the fortress gate: the end of the game (name entry, the ending, the main menu)
    s = Script()
    s.DIALOG(BOX, hero, RIGHT_SIDE, P_HERO, l.text(u'要塞的大门就在眼前。阿希莉娅，我一定会找到你！'))
    s.ADD_VAR(VAR['score'], 1000)
    s.NAME_ENTRY(VAR['score'])
    l.trigger(5, ON_TOUCH, 24, l.script(s), SW['end1'])
    return l


def main():
    actors = [gendata.level0_actors(), gendata.level1_actors()]
    levels = [level0(Level(), actors[0]), level1(Level(), actors[1])]
    out = struct.pack('>h', len(VARIABLES)) + bytes(kind for name, kind in VARIABLES)
    out += struct.pack('>h', len(SWITCHES))
    out += struct.pack('>h', len(levels))
    for l in levels:
        block = l.encode()
        out += struct.pack('>i', len(block)) + block
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(out)
    print('wrote %s (%d bytes)' % (OUT, len(out)))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Writes the resources the game loads into src/main/resources: /menu.bin in the layout that
GameScreen, BitmapFont, GaugeScreen and NumberScene read, blank one-colour placeholder PNGs and
silent MIDI files. Run from the repository root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
MEMORY = 12361
FONTS = [(0x2d13, 10, 0, 6, 'F1'), (0x2dc6, 7, 0, 4, 'F6'), (0x2f01, 10, 0, 6, 'F7')]  # offset, height, padding, glyph width, image
MISC = ":.!?,-+'"

def z(s): return s.encode('latin-1') + b'\0'
def pad(s, n): return s.encode('latin-1').ljust(n, b'\0')

# Ids 0..52 are shared by all languages.
SHARED = {i: z(n) for i, n in enumerate(['English', 'Deutsch', 'Francais', 'Italiano', 'Espanol'])}
SHARED.update({5 + i: z(str(i + 1)) for i in range(8)})
SHARED.update({19 + i: pad('0', 12) for i in range(8)})          # score texts, medal counts
SHARED.update({27 + i: z('0:00.0') for i in range(9)})           # game clock and player times
SHARED.update({37: z('0000'), 38: pad('', 8), 46: pad('50', 4), 47: z(''), 48: z('    '), 49: z('v1.0'),
               50: z('Four sports events for one to four players, alone or in a tournament against '
                     'seven rivals. Programming: the fensaro team. Art and music: placeholders.')})
SHARED[39] = b'\0\0\0\0' + pad('Bruno', 11)                      # medal record: two shorts, name
for i, name in enumerate(['Carla', 'Dmitri', 'Elena', 'Farid']):  # event records: short, name
    SHARED[40 + i] = b'\0\0' + pad(name, 11)

TEXTS = {54: 'Back', 55: 'Select', 56: 'OK', 57: 'Menu', 58: 'Resume', 59: 'Done', 60: 'Yes', 61: 'No',
         71: 'Sprint', 72: 'Dance', 73: 'Lifting', 74: 'Downhill', 75: 'Exit', 76: 'Do you want to exit?',
         78: 'Single event', 79: 'Tournament', 80: 'Sound: on', 81: 'Sound: off', 82: 'Help', 83: 'About',
         84: 'Credits', 85: 'Record', 86: 'High scores', 87: 'New record!', 88: 'Continue',
         89: 'New tournament', 90: 'Final results', 92: 'Players', 93: 'Name', 100: 'Select event',
         101: 'Qualifying', 102: 'Final', 103: 'Results', 104: 'Medal table', 105: 'Congratulations!',
         106: 'You finished', 107: 'in the', 108: 'tournament', 109: 'overall.', 110: 'Well done!',
         111: 'The tournament', 112: 'is over.', 113: 'Loading...', 114: 'Saving...', 115: 'One event',
         124: '* deletes', 125: 'Pause', 126: 'Quit event?', 127: 'Press any key', 128: 'Press 5 to start',
         129: 'Ready', 130: 'Set', 131: 'Go!', 132: 'Finish!', 133: 'Choose weight', 134: 'Lifted!',
         135: 'Dropped!', 136: 'First lift', 137: 'Second lift', 138: 'Final lift', 139: 'kg', 140: '00 kg'}
TEXTS.update({62 + i: n for i, n in enumerate(['Hans', 'Ines', 'Jonas', 'Kira', 'Luca', 'Mira', 'Nils', 'Olga'])})
TEXTS.update({94 + i: 'Player %d:' % (i + 1) for i in range(4)})
TEXTS.update({116 + i: p for i, p in enumerate(['1st', '2nd', '3rd', '4th', '5th', '6th', '7th', '8th'])})
# 141..152 form one run: the byte after 142, 145, 148 and 151 is a line break in the file, and
# GameScreen.setLineBreaks joins the rest into the about text.
RUN = ['Sprint:', 'Press 1 to speed up and 2 to jump each hurdle.', 'The fastest time wins.',
       'Dance:', 'Press the number key shown as each number passes the centre.', 'Hits in a row earn a bonus.',
       'Lifting:', 'Press 1 to start, then the key of each new gauge step, 2 to 5.', 'Keep the gauge full to lift.',
       'Downhill:', 'Press 1, 2 or 3 as each number reaches you to speed up.', 'Wrong keys slow you down.']

def font_block(height, padding, width):
    rows = [26, 26, 10 + len(MISC)]
    data = bytes([height, padding, 15, len(rows)] + rows)
    for n in (26, 26, 10):
        data += b''.join(bytes([x * width, width]) for x in range(n))
    data += b''.join(bytes([ord(c), (10 + i) * width, width]) for i, c in enumerate(MISC))
    return data + b'\xff', 26 * width, len(rows) * (height + 2 * padding)

def menu_bin():
    mem = bytearray(MEMORY)
    pos = 1116
    def put(data):
        nonlocal pos
        mem[pos:pos + len(data)] = data
        pos += len(data)
        return pos - len(data)
    table = {}
    for i in range(13, 19):                                      # name slots, 11 bytes apart
        table[i] = put(bytes([124]) + bytes(10))
    for i in sorted(SHARED):
        table[i] = put(SHARED[i])
    empty = put(b'\0')
    for lang in range(5):
        base = 100 * lang
        for i in sorted(TEXTS):
            table[base + i] = put(z(TEXTS[i]))
        for k, line in enumerate(RUN):
            table[base + 141 + k] = put(line.encode('latin-1') + (b'\n' if k in (1, 4, 7, 10) else b'\0'))
    for i in range(553):
        struct.pack_into('>H', mem, 2 * i, table.get(i, empty))
    sway = [put(bytes([1, 0, 2, 1, 3, 2, 4, 3, 3, 2, 2, 1, 127, 127])), put(bytes([1, 0, 2, 1, 1, 0, 127, 127]))]
    offsets = [put(struct.pack('10b', *([25, -6] * 5))), put(struct.pack('10b', *([2, 30] * 5))),
               put(struct.pack('10b', *([52, 30] * 5)))]
    struct.pack_into('>5H', mem, 1106, *(sway + offsets))
    assert pos <= FONTS[0][0], pos
    for off, height, padding, width, name in FONTS:
        block, w, h = font_block(height, padding, width)
        mem[off:off + len(block)] = block
        png(name, w, h, (255, 255, 255))
    return struct.pack('>i', len(mem) + 4) + bytes(mem)

def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name + '.png'), 'wb').write(data)

# frame width, height and frame count of each sheet GameScreen.createPiece loads
SHEETS = {'M8': (82, 113, 1), 'M6': (166, 50, 1), 'M7': (16, 9, 2), 'S8': (22, 22, 8), 'O31': (50, 25, 1),
          'S1': (100, 79, 1), 'O5': (33, 66, 1), 'O3': (88, 132, 1), 'O13': (176, 21, 1), 'O43': (25, 27, 1),
          'O1': (21, 21, 1), 'O7': (5, 5, 1), 'O9': (9, 7, 1), 'O35': (64, 66, 1), 'O18': (57, 81, 2),
          'O14': (57, 43, 1), 'O25': (36, 66, 1), 'S6': (80, 100, 6), 'O15': (42, 43, 1), 'O16': (31, 41, 1),
          'O17': (32, 36, 1), 'O20': (83, 33, 1), 'S4': (22, 26, 4), 'O10': (104, 173, 1), 'O24': (42, 37, 1),
          'O27': (93, 55, 1), 'O21': (74, 60, 1), 'O33': (41, 26, 3), 'O22': (26, 12, 5), 'O11': (43, 18, 1),
          'O34': (43, 17, 1), 'O12': (37, 18, 1), 'O8': (41, 12, 1), 'S2': (68, 84, 5), 'O19': (87, 68, 1),
          'O26': (176, 68, 1), 'O36': (11, 11, 1), 'O28': (10, 22, 10), 'S3': (18, 10, 5), 'S5': (13, 15, 4),
          'S7': (24, 19, 3), 'O40': (10, 22, 10), 'M10': (176, 64, 1), 'M9': (176, 208, 1), 'O41': (17, 20, 3)}

# one track: a tempo event, then end of track after days of silence, since MicroEmulator closes
# a MIDI player whose track has ended and a later stop() on it throws
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk'
        + struct.pack('>I', 14) + b'\x00\xff\x51\x03\x07\xa1\x20\xff\xff\xff\x7f\xff\x2f\x00')

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    open(os.path.join(OUT, 'menu.bin'), 'wb').write(menu_bin())
    for name, (w, h, n) in SHEETS.items():
        png(name, w * n, h, tuple((zlib.crc32(name.encode()) >> s) & 0xff for s in (0, 8, 16)))
    for name in ['Theme', 'German_Dance', 'Happy', 'Sad', 'Pos1', 'Neg1', 'Ready_set', 'Go']:
        open(os.path.join(OUT, name + '.mid'), 'wb').write(MIDI)

#!/usr/bin/env python3
"""Write the MiroNex start/menu resources into src/main/resources/.

Writes the placeholder art (plain one-colour PNGs), the silent MIDI tracks
and the data files read by the game code:
  en.str                  - strings, read by BitmapFont.loadStrings
  gfx_interface.obj,
  gfx_shrift.obj          - glyph banks, read by BitmapFont.loadFontBank
  map.geo                 - level map points, read by BitmapFont.loadTable
                            (called from Level.load)
  interface.png, shrift.png, logo_shamrock.png, cover.png, fon.png, map.png
  01.mid .. 11.mid        - played by MainCanvas through SoundPlayer
Standard library only. Level files are written by another script.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                   '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- strings
HELP = ("Goal: lead the hero through ten levels on the map and reach the exit "
        "of each one.\n"
        "Controls: 4 and 6 walk, 2 jumps, 5 shoots. In menus 2 and 8 move, "
        "5 or the left soft key selects, the right soft key goes back.\n"
        "Items: hearts restore health, keys open the doors of their colour, "
        "boots let you jump higher. Avoid lava, pits and spikes.\n"
        "Enemies hurt you on touch: shoot them or jump over them. "
        "When you lose all lives the level starts again.\n"
        "Score: every level gives points and a bonus for speed. "
        "Beat the best results to enter the high score table!")

STRINGS = [
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",                       # 0
    "Select", "Play", "Help", "High scores", "Options", "About",  # 1-6
    "Exit", "Select", "Yes", "No", "Back", "Next",                # 7-12
    "Menu", "Pause", "Ok", "Cancel",                              # 13-16
    "Loading",                                                    # 17
    "Enable sound?",                                              # 18
    "Enable vibration?",                                          # 19
    "Start a new game? Your progress will be lost.",              # 20
    "-",                                                          # 21
    "Exit the game?",                                             # 22
    "Return to the main menu?",                                   # 23
    "Restart the level?",                                         # 24
    "You lost all lives. Try again?",                             # 25
    "Continue", "New game", "Restart", "Main menu", "Sound",      # 26-30
    "Map", "Vibration", "On", "Off", "Start", "Done", "Delete",   # 31-37
    "Press any key",                                              # 38
    "You have the key. Walk to the door to open it.",             # 39
    "This door is locked. Find its key first.",                   # 40
    "Lava ahead! Jump over it with 2.",                           # 41
    "This gate needs another key. Look around.",                  # 42
    "4 and 6 walk, 2 jumps, 5 shoots",                            # 43
    "The delta flies by itself. Hold 2 to climb, release to sink. "
    "Do not touch walls.",                                        # 44
    "The wagon rolls by itself. 2 jumps, 5 turns it round.",      # 45
    "An enemy is coming! Shoot it with 5.",                       # 46
    "You found a key. Take it to the door it opens.",              # 47
    "Enemies hurt you on touch. Shoot them or keep away.",        # 48
    "You picked up a key. Doors of its colour will open.",        # 49
    "A pit ahead! Jump over it with 2.",                          # 50
    "New high score! Enter your name?",                           # 51
    HELP,                                                         # 52
    "Welcome! Walk with 4 and 6, jump with 2.\n"
    "Hearts restore your health.",                                # 53
    "Level complete!",                                            # 54
    "Level 1: the old yard. Learn to walk and jump.",             # 55
    "Level 2: the cellar. Find the key to open the door.",        # 56
    "Level 3: the caves. Mind the lava!",                         # 57
    "Level 4: the bridge. Enemies guard the way.",                # 58
    "Level 5: the mine. Ride the wagon to the end.",              # 59
    "Level 6: the cliffs. Fly the delta through the gorge.",      # 60
    "Level 7: the forest. Watch out for deep pits.",              # 61
    "Level 8: the fortress. Two keys open its gates.",            # 62
    "Level 9: the tower. Climb to the very top.",                 # 63
    "Level 10: the last hall. Defeat the guards and get out!",    # 64
    "Version ", "Results", "Score", "Bonus", "Total",             # 65-69
    "More games",                                                 # 70
    "Unlock the full version by SMS?",                            # 71
    "Thank you! The full version is unlocked.",                   # 72
    "The SMS was not sent. The game stays locked.",               # 73
    "Unlock full version",                                        # 74
]
FONT_CHARS = set("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
                 "0123456789 .,!?:;-+/*#'\n")


def make_str():
    assert len(STRINGS) == 75 and len(STRINGS[0]) == 36 and STRINGS[21] == "-"
    out = bytearray(struct.pack('>bbH', 2, 0, len(STRINGS)))
    for s in STRINGS:
        assert set(s) <= FONT_CHARS, s
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return bytes(out)


# ------------------------------------------------------------ glyph banks
def lstr(s):
    b = s.encode('ascii')
    return struct.pack('<i', len(b)) + b


def pack(sizes, width=256):
    """Shelf-pack (w, h) boxes left to right; return positions and sheet size."""
    pos, x, y, row_h = [], 0, 0, 0
    for w, h in sizes:
        if x + w > width:
            x, y, row_h = 0, y + row_h, 0
        pos.append((x, y))
        x += w
        row_h = max(row_h, h)
    used_w = max(px + w for (px, _), (w, _) in zip(pos, sizes))
    return pos, used_w, y + row_h


def make_bank(image_name, sizes):
    pos, w, h = pack(sizes)
    out = lstr(image_name) + struct.pack('<i', 1)
    out += lstr(image_name) + struct.pack('<i', len(sizes))
    for key, ((x, y), (gw, gh)) in enumerate(zip(pos, sizes)):
        out += struct.pack('<5i', key, x, y, gw, gh)
    return out, w, h


INTERFACE = ([(8, 8)] * 8 +                 # 0-7 panel corners, edges, sides
             [(16, 24)] * 4 +               # 8-11 menu arrows, pressed arrows
             [(180, 90)] * 2 +              # 12-13 menu plate, pressed plate
             [(16, 16), (12, 12), (16, 16), (8, 8)] +  # 14 health 15 life 16 corner 17
             [(8, 8)] * 2 +                 # 18-19 selection markers
             [(8, 22)] * 2 + [(16, 22)] +   # 20-21 banner caps, 22 banner fill
             [(14, 14), (8, 8), (18, 18)] + # 23 level point 24 way point 25 marker
             [(16, 16)] * 2 +               # 26-27 key icons
             [(14, 14), (8, 8)] +           # 28 locked point 29 locked way point
             [(8, 16)] * 3 + [(4, 8)] +     # 30-32 progress bar, 33 fill
             [(8, 8)] * 3 +                 # 34 unused, 35-36 title arrows
             [(16, 8)] * 2 + [(16, 16)])    # 37-38 scroll arrows, 39 key icon
SHRIFT = [(8, 12)] * 200 + [(10, 16)] * 123  # keys 0..199 and 200..322

# ------------------------------------------------------------------ map
LEVELS = [(40, 270), (120, 250), (200, 225), (150, 185), (60, 165),
          (50, 115), (130, 100), (200, 75), (140, 45), (60, 45)]


def make_geo():
    items = []
    for n, (x, y) in enumerate(LEVELS):
        items.append((str(n), x, y))
        if n < 9:
            nx, ny = LEVELS[n + 1]
            for m in (1, 2):
                items.append(('%d %d' % (n, m),
                              x + (nx - x) * m // 3, y + (ny - y) * m // 3))
    out = struct.pack('<i', 1) + lstr('1') + struct.pack('<i', len(items))
    for key, x, y in items:
        out += struct.pack('<i', 1) + lstr(key) + struct.pack('<2i', x, y)
    return out


# ------------------------------------------------------------------ PNG
def png(w, h, rgb):
    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data +
                struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff))
    row = b'\0' + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ----------------------------------------------------------------- MIDI
def silent_midi():
    track = (b'\x00\xff\x51\x03\x07\xa1\x20'   # tempo 500000 us per quarter
             b'\x83\x00\xff\x2f\x00')          # one bar (384 ticks) later: end
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'en.str': make_str(), 'map.geo': make_geo()}
    for obj, img, sizes, colour in (('gfx_interface.obj', 'interface.png',
                                     INTERFACE, 0x808080),
                                    ('gfx_shrift.obj', 'shrift.png',
                                     SHRIFT, 0x202020)):
        data, w, h = make_bank(img, sizes)
        files[obj] = data
        files[img] = png(w, h, colour)
    for name, colour in (('logo_shamrock.png', 0xD0F0D0), ('cover.png', 0x102050),
                         ('fon.png', 0x104040), ('map.png', 0xD8C090)):
        files[name] = png(240, 320, colour)
    for i in range(1, 12):
        files['%02d.mid' % i] = silent_midi()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-20s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()

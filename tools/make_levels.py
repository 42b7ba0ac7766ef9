#!/usr/bin/env python3
"""Write the MiroNex levels into src/main/resources/, in the formats the game reads:
  N.s3p, room.s3p  - paths "hero" and "camera" ("camera1" for the room): SceneLoader.loadPaths, TrackPath
  N.s3g, room.s3g  - texture name, meshes and their placements: SceneLoader.loadScene, TerrainLoader
  hero.m3g, heroVagon.m3g, heroDelta.m3g, enVamp.m3g - models (M3G file format) holding the
                     KeyframeSequence that AnimationPlayer finds by user ID, with its duration
  tex.png          - the plain texture that every scene names
Geometry is in world units; the files hold it in fixed point (MainCanvas.fixedPointScale = 1000).
The hero walks along +x at z = 0; the camera path runs beside it at z = 1.5 looking along -z.
Standard library only; run tools/make_resources.py for the start and menu files.
"""
import os
import struct
import zlib

from make_resources import OUT, png

T = 1000
# the height where MainCanvas.loadLevel puts the hero of each level (its "heroStartY")
FLOOR = [0.01, 0.01, -0.01, -1.65, -0.117, -0.24, 0.01, 0.01, 1.9, 0.01]


def fixed(v):
    return int(round(v * T))


def text(s):
    return struct.pack('>i', len(s)) + s.encode('ascii')


# ------------------------------------------------------------------ paths
def s3p(paths):
    out = struct.pack('>iii', 1, 0, len(paths))
    for name, points in paths:
        out += text(name) + struct.pack('>i', len(points))
        for x, y, z in points:
            out += struct.pack('>7i', fixed(x), fixed(y), fixed(z), 0, 0, 0, T)
    return out


def walk(length, y, z, step=1.0):
    return [(i * step, y, z) for i in range(int(length / step) + 1)]


# ------------------------------------------------------------------ meshes
def prism(x0, x1, y0, y1, z0, z1, rise=0.0):
    """a box; with rise its top climbs by rise from x0 to x1 (a slope)"""
    v = [(x, y1 + (rise if x == x1 else 0) if top else y0, z)
         for top in (0, 1) for x in (x0, x1) for z in (z0, z1)]
    length = (x1 - x0) ** 2 + rise ** 2
    up = (int(-rise * T / length ** 0.5), int((x1 - x0) * T / length ** 0.5), 0)
    faces = [((0, 2, 3, 1), (0, -T, 0)), ((4, 5, 7, 6), up),
             ((0, 1, 5, 4), (-T, 0, 0)), ((2, 6, 7, 3), (T, 0, 0)),
             ((0, 4, 6, 2), (0, 0, -T)), ((1, 3, 7, 5), (0, 0, T))]
    return v, faces


def mesh(name, shape):
    vertices, faces = shape
    normals = [n for _, n in faces]
    out = text(name) + struct.pack('>i', len(vertices))
    for p in vertices:
        out += struct.pack('>3h', *[fixed(c) for c in p])
    out += struct.pack('>i', 4) + struct.pack('>8h', 0, 0, T, 0, T, T, 0, T)
    out += struct.pack('>i', len(normals))
    for n in normals:
        out += struct.pack('>3h', *n)
    corners, face_normals = [], []
    for f, (quad, _) in enumerate(faces):
        for tri in ((0, 1, 2), (0, 2, 3)):
            corners += [(quad[k], k) for k in tri]
            face_normals.append(f)
    out += struct.pack('>i', len(corners))
    for vi, ti in corners:
        out += struct.pack('>ii', vi, ti)
    out += struct.pack('>i', len(face_normals))
    for n in face_normals:
        out += struct.pack('>i', n)
    return out


def triangle(name):
    """one triangle: a particle template of ParticleSystem"""
    v = [(-0.02, 0, 0), (0.02, 0, 0), (0, 0.03, 0)]
    out = text(name) + struct.pack('>i', 3)
    for p in v:
        out += struct.pack('>3h', *[fixed(c) for c in p])
    out += struct.pack('>i', 3) + struct.pack('>6h', 0, 0, T, 0, 0, T)
    out += struct.pack('>i', 1) + struct.pack('>3h', 0, 0, T)
    out += struct.pack('>i', 3) + struct.pack('>6i', 0, 0, 1, 1, 2, 2)
    return out + struct.pack('>ii', 1, 0)


def tag(name, x, y, z=0.0):
    return text(name) + struct.pack('>7i', fixed(x), fixed(y), fixed(z), 0, 0, 0, T)


def s3g(meshes, tags):
    return (struct.pack('>ii', 2, 0) + text('tex') + struct.pack('>i', len(meshes) + len(tags))
            + b''.join(meshes) + b''.join(tags))


def block(name, width, bottom, top, depth=0.4):
    return mesh(name, prism(-width / 2, width / 2, bottom, top, -depth, depth))


def level(n):
    g = FLOOR[n]
    if n == 6:
        # the delta flies from the hero's height over a low floor and one wall
        length = 5
        # a piece is met in the chunks that see one of its ends: no piece is longer than 2
        meshes = [block('floor1', 2.0, -0.2, 0), block('floor2', 1.3, -0.2, 0),
                  block('floor3', 2.0, -0.2, 0), block('wall', 0.3, 0, 0.35),
                  block('cp_exit', 0.4, -0.2, 1.2)]
        tags = [tag('floor1_c1', 0.5, g - 0.8), tag('floor2_c1', 2.15, g - 0.8),
                tag('floor3_c1', 3.8, g - 0.8), tag('wall_c1', 2.5, g - 0.8),
                tag('cp_exit_c1', 4.5, g - 0.8)]
    elif n == 2:
        # the wagon rolls up a slope and down another, over a pit to the exit
        length = 6
        meshes = [block('floor1', 2.0, -0.2, 0), block('floor2', 0.8, -0.2, 0),
                  block('floor3', 2.0, -0.2, 0),
                  mesh('ramp_asc', prism(-0.5, 0.5, -0.2, 0, -0.4, 0.4, 0.15)),
                  mesh('ramp_desc', prism(-0.5, 0.5, -0.2, 0.15, -0.4, 0.4, -0.15)),
                  block('cp', 0.4, -0.05, 0.3), block('cp_exit', 0.4, -0.05, 0.3),
                  block('bo100_rot50', 0.1, 0, 0.15), block('bo300_rot50', 0.1, 0, 0.15)]
        tags = [tag('floor1_c1', 0.5, g), tag('ramp_asc_c1', 2.0, g), tag('ramp_desc_c1', 3.0, g),
                tag('floor2_c1', 3.9, g), tag('floor3_c1', 5.5, g),
                tag('bo100_rot50_c1', 0.4, g), tag('bo300_rot50_c1', 0.7, g),
                tag('cp_c1', 3.9, g), tag('cp_exit_c1', 5.7, g)]
    else:
        # floor, items, checkpoint, pit, door with its key, enemy, spring, moving plate, exit
        length = 6
        meshes = [block('floor1', 2.8, -0.2, 0), block('floor2', 1.8, -0.2, 0),
                  block('floor3', 2.05, -0.2, 0),
                  block('cp', 0.4, -0.05, 0.3), block('cp_exit', 0.4, -0.05, 0.3),
                  block('bo100_rot50', 0.1, 0, 0.15), block('bo300_rot50', 0.1, 0, 0.15),
                  block('he_rot50', 0.1, 0, 0.15), block('kd1_k1_rot50', 0.1, 0, 0.15),
                  block('dk1_k1_vert_r40_s50', 0.2, 0, 0.35),
                  block('enVamp_horiz_r20_s20', 0.2, 0, 0.25),
                  block('sp_h40_vert', 0.15, -0.05, 0), block('plate_horiz_r20_s30', 0.3, -0.05, 0)]
        tags = [tag('floor1_c1', 0.9, g), tag('floor2_c1', 3.4, g), tag('floor3_c1', 5.475, g),
                tag('bo100_rot50_c1', 0.4, g), tag('bo300_rot50_c1', 0.7, g),
                tag('he_rot50_c1', 1.0, g), tag('kd1_k1_rot50_c1', 1.3, g),
                tag('cp_c1', 1.8, g), tag('dk1_k1_vert_r40_s50_c1', 3.1, g),
                tag('enVamp_horiz_r20_s20_c1', 3.9, g), tag('sp_h40_vert_c1', 4.375, g),
                tag('plate_horiz_r20_s30_c1', 5.0, g), tag('cp_exit_c1', 5.7, g)]
    meshes += [triangle('p_small'), triangle('p_100'), triangle('p_300')]
    paths = [('hero', walk(length, g, 0)), ('camera', walk(length, g + 0.4, 1.5))]
    return s3p(paths), s3g(meshes, tags)


def room():
    meshes = [block('room', 3, -0.2, 0, 1.5), block('li', 0.1, 0, 0.3)]
    meshes += [block('pp' + str(i), 0.1 * i, 0, 0.1) for i in range(1, 11)]
    meshes += [block('fire' + str(i), 0.05 * i, 0, 0.1) for i in range(1, 4)]
    tags = [tag('room_c1', 0, -0.5), tag('li_c1', 1, -0.5, -1)]
    paths = [('camera1', [(-1, 0, 3), (0, 0, 2.5), (1, 0, 2)])]
    return s3p(paths), s3g(meshes, tags)


# ------------------------------------------------------------------ M3G models
def m3g(user_id, duration):
    """header, a KeyframeSequence (type 19) with the user ID and duration, an empty World (22)"""
    def obj(kind, data):
        return struct.pack('<BI', kind, len(data)) + data

    def section(objects):
        body = struct.pack('<BII', 0, len(objects) + 13, len(objects)) + objects
        return body + struct.pack('<I', zlib.adler32(body))

    object3d = struct.pack('<III', user_id, 0, 0)
    sequence = object3d + struct.pack('<BBBIIIII', 176, 192, 0, duration, 0, 1, 1, 2)
    sequence += struct.pack('<If', 0, 0.0) + struct.pack('<If', duration, 1.0)
    # Object3D, Transformable (no transforms), Node, Group (no children), World (no camera, background)
    world = struct.pack('<IIIBBBBBIBIII', 0, 0, 0, 0, 0, 1, 1, 255, 0xffffffff, 0, 0, 0, 0)
    identifier = b'\xabJSR184\xbb\r\n\x1a\n'
    rest = section(obj(19, sequence) + obj(22, world))

    def header(size):
        return section(obj(0, struct.pack('<BBBII', 1, 0, 0, size, size) + b'MiroNex\0'))
    size = len(identifier) + len(header(0)) + len(rest)
    return identifier + header(size) + rest


def main():
    files = {'tex.png': png(64, 64, 0x6a8f3c)}
    for n in range(10):
        files['%d.s3p' % n], files['%d.s3g' % n] = level(n)
    files['room.s3p'], files['room.s3g'] = room()
    # user IDs and frame counts as MainCanvas.loadLevel and Enemy.parseFlags ask; 40 ticks a frame
    for name, user_id, frames in (('hero', 13, 65), ('heroVagon', 14, 30),
                                  ('heroDelta', 14, 78), ('enVamp', 13, 54)):
        files[name + '.m3g'] = m3g(user_id, frames * 40)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()

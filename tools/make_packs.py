"""Write the game's data packs into ../src/main/resources (relative to this script).

Files: t (tables), txt_EN (strings), gfx + gfx.1 (placeholder sprite sets), lvl (5 stages).
Run from /work/main:  python3 tools/make_packs.py          (writes the files)
                      python3 tools/make_packs.py --check  (re-reads them and prints a summary)
Pack: u16 header [entries, chunks, first entry of each chunk], then per chunk file an int32
offset table (from file start) and the entries; each entry is a flag byte (0 plain, 127 LZMA-alone
with the real size patched in) plus payload. Standard library only.
"""
import lzma, math, os, struct, sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
COLOURS = [0xFFE03030, 0xFF30C040, 0xFF3060E0, 0xFFF0D020, 0xFFA040D0, 0xFF30C8D0, 0xFFF08020]
WHITE, BROWN, DARK = 0xFFFFFFFF, 0xFF8B5A2B, 0xFF303030
LZ_FILTERS = [{"id": lzma.FILTER_LZMA1, "lc": 3, "lp": 0, "pb": 2, "dict_size": 1 << 16}]

# ---------------------------------------------------------------- encoding
def s32(v):
    return v - (1 << 32) if v >= 1 << 31 else v

def int_array(vals):
    vals = [s32(v) for v in vals]
    w = 0 if all(-128 <= v < 128 for v in vals) else 1 if all(-32768 <= v < 32768 for v in vals) else 2
    return struct.pack("<BH", (w << 4) | 8 | 2, len(vals)) + struct.pack("<" + "bhi"[w] * len(vals), *vals)

def int_array2(rows):
    return struct.pack("<BH", 0x2E, len(rows)) + b"".join(int_array(r) for r in rows)

def lz(raw):
    data = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE, filters=LZ_FILTERS))
    data[5:13] = struct.pack("<Q", len(raw))
    return bytes(data)

def entry(raw):
    return b"\x7f" + lz(raw) if len(raw) > 64 else b"\x00" + raw

def write_pack(name, chunks):
    """chunks: list of lists of raw payloads."""
    starts, n = [], 0
    for c in chunks:
        starts.append(n)
        n += len(c)
    for ci, payloads in enumerate(chunks):
        head = struct.pack("<%dH" % (2 + len(chunks)), n, len(chunks), *starts) if ci == 0 else b""
        ents = [entry(p) for p in payloads]
        pos, table = len(head) + 4 * (len(ents) + 1), []
        for e in ents:
            table.append(pos)
            pos += len(e)
        table.append(pos)
        path = os.path.join(OUT, name + ("" if ci == 0 else ".%d" % ci))
        with open(path, "wb") as f:
            f.write(head + struct.pack("<%di" % len(table), *table) + b"".join(ents))

# ---------------------------------------------------------------- drawing
def grid(w, h):
    return [[0] * w for _ in range(h)]

def fill(g, pred, col):
    for y, row in enumerate(g):
        for x in range(len(row)):
            if pred(x, y):
                row[x] = col
    return g

def disc(g, cx, cy, r, col):
    return fill(g, lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r, col)

def ring(g, cx, cy, r, t, col):
    return fill(g, lambda x, y: (r - t) ** 2 < (x - cx) ** 2 + (y - cy) ** 2 <= r * r, col)

def rect(g, x0, y0, x1, y1, col):
    return fill(g, lambda x, y: x0 <= x <= x1 and y0 <= y <= y1, col)

def line(g, x0, y0, x1, y1, wid, col):
    dx, dy = x1 - x0, y1 - y0
    def near(x, y):
        t = max(0.0, min(1.0, ((x - x0) * dx + (y - y0) * dy) / float(dx * dx + dy * dy)))
        return (x - x0 - t * dx) ** 2 + (y - y0 - t * dy) ** 2 <= (wid / 2.0) ** 2
    return fill(g, near, col)

def star(g, cx, cy, r, col, points=5):
    poly = [(cx + (r if i % 2 == 0 else r * 0.45) * math.sin(i * math.pi / points),
             cy - (r if i % 2 == 0 else r * 0.45) * math.cos(i * math.pi / points)) for i in range(2 * points)]
    def inside(x, y):
        res = False
        for (ax, ay), (bx, by) in zip(poly, poly[1:] + poly[:1]):
            if (ay > y) != (by > y) and x < ax + (y - ay) * (bx - ax) / (by - ay):
                res = not res
        return res
    return fill(g, inside, col)

def shade(c, f, alpha=None):
    a = (c >> 24) if alpha is None else alpha
    r, gr, b = [min(255, int(((c >> s) & 255) * f)) for s in (16, 8, 0)]
    return (a << 24) | (r << 16) | (gr << 8) | b

C = 17.5  # centre of a 36x36 bubble box
def in_ball(x, y, r=17):
    return (x - C) ** 2 + (y - C) ** 2 <= r * r

def bubble(col, mark=None):
    g = disc(grid(36, 36), C, C, 17, col)
    if mark:
        mark(g)
    ring(g, C, C, 17, 1, shade(col, 0.6))
    return disc(g, 10.5, 10.5, 3, WHITE)

def band(y0, y1, col):
    return lambda g: fill(g, lambda x, y: y0 <= y <= y1 and in_ball(x, y), col)

def box(g):
    rect(g, 12, 12, 25, 25, 0xFF606060)
    rect(g, 13, 13, 24, 24, WHITE)

def loop(col):
    return lambda g: (ring(g, C, 15, 7, 2, col), line(g, C, 21, C, 30, 2, col))

def rope_head(sign):
    g = disc(grid(36, 36), C, C, 9, BROWN)
    return fill(g, lambda x, y: y >= 26 and abs(x - (C + sign * 3 * math.sin((y - 26) * math.pi / 5))) <= 1, BROWN)

def bubble_frames():
    f = {k: bubble(COLOURS[k]) for k in range(7)}
    f[7] = bubble(0xFF202020, lambda g: rect(g, 15, 0, 20, 5, 0xFFF08020))
    f[8] = bubble(0xFFC8C8C8, lambda g: line(g, 7, 28, 28, 7, 4, 0xFF404040))
    f[9] = bubble(0xFFC8C8C8, band(16, 19, 0xFF404040))
    f[10] = bubble(COLOURS[0], lambda g: [fill(g, lambda x, y, q=q: in_ball(x, y) and (x > C) + 2 * (y > C) == q,
                                               COLOURS[q]) for q in range(4)])
    f[11] = bubble(0xFF909090)
    f[12] = bubble(0xFFD4A017, lambda g: (ring(g, 12, 17.5, 5, 2, DARK), line(g, 16, 17.5, 28, 17.5, 3, DARK),
                                          rect(g, 24, 18, 26, 22, DARK)))
    f[13] = bubble(BROWN, loop(0xFFF0E0C0))
    for k in range(7):
        f[14 + k] = bubble(COLOURS[k], lambda g: (line(g, 10, 10, 25, 25, 3, WHITE), line(g, 10, 25, 25, 10, 3, WHITE)))
        f[21 + k] = bubble(COLOURS[k], lambda g: ring(g, C, C, 9, 2, WHITE))
        f[29 + k] = bubble(COLOURS[k])
        f[47 + k] = bubble(COLOURS[k], band(24, 35, 0xFF5A3A1A))
        f[55 + k] = f[k]
    f[28] = bubble(0xFF909090, lambda g: fill(g, lambda x, y: x % 6 in (2, 3) and y % 6 in (2, 3) and in_ball(x, y, 14), DARK))
    f[36] = bubble(0xFFE040E0, box)
    f[37] = bubble(COLOURS[2], lambda g: star(g, C, 18.5, 11, 0xFFFFE040))
    f[38] = bubble(COLOURS[1], lambda g: star(g, C, 18.5, 11, 0xFFFFE040))
    f[39] = grid(36, 36)
    f[40] = bubble(0xFFD07020, loop(0xFFFFF0D0))
    f[41] = bubble(0xFF909090, lambda g: fill(g, lambda x, y: in_ball(x, y) and (x - 8) % 8 < 3 and 8 <= x <= 28, DARK))
    f[42] = bubble(0xFFE8E8F0, lambda g: (disc(g, C, 13, 3, DARK), disc(g, C, 24, 2, DARK)))
    f[43] = bubble(0xFF505860)
    f[44] = bubble(0xFF4682B4, band(15, 20, WHITE))
    f[45] = bubble(0xFFC0C0C8, box)
    f[46] = bubble(0xFFD4A017, box)
    f[54] = bubble(0xFFE8E8F0, band(24, 35, 0xFF5A3A1A))
    f[62] = ring(grid(36, 36), C, 5, 4.5, 2, DARK)
    f[63], f[64] = rope_head(1), rope_head(-1)
    return [f[i] for i in range(65)]

# ---------------------------------------------------------------- sprite sets
def sprite_set(modules, frames, anims, palettes=None):
    """modules: ARGB grids (one palette built from them) or index grids with explicit palettes.
    frames: lists of (module, ox, oy); anims: lists of (frame, duration)."""
    if palettes is None:
        pal = [0]
        for c in (c for m in modules for row in m for c in row):
            if c not in pal:
                pal.append(c)
        index = {c: i for i, c in enumerate(pal)}
        modules = [[[index[c] for c in row] for row in m] for m in modules]
        palettes = [pal]
    rows = [[len(modules), len(frames), len(anims), len(palettes)]]
    rows += [[len(m[0]), len(m)] + [v for row in m for v in row] for m in modules]
    rows += palettes
    rows += [[v for (mi, ox, oy) in fr for v in (mi, ox, oy, 0)] for fr in frames]
    rows += [[v for p in an for v in p] for an in anims]
    return int_array2(rows)

def centred(mods):
    return [[(i, -(len(m[0]) // 2), -(len(m) // 2))] for i, m in enumerate(mods)]

def ring_mods(radii, outer, inner=None, t=3):
    mods = []
    for r in radii:
        s = 2 * r + 2
        g = ring(grid(s, s), (s - 1) / 2.0, (s - 1) / 2.0, r, t, outer)
        mods.append(ring(g, (s - 1) / 2.0, (s - 1) / 2.0, r - t + 1, 1, inner) if inner else g)
    return mods

def dots_mod(k, col):
    dist, rad, alpha, c, g = 14 + k, 0.6 + k * 0.3, 39 + 24 * k, 27.5, grid(56, 56)
    for i in range(8):
        a = i * math.pi / 4 + k * 0.1
        disc(g, c + dist * math.cos(a), c + dist * math.sin(a), rad, shade(col, 1.0, alpha))
    return g

def all_sets():
    seq = lambda a, n: [(f, 1) for f in range(a, a + n)]
    mods = ring_mods([8, 14, 20], BROWN, WHITE)                                          # 24 rope end
    sets = [sprite_set(mods, centred(mods), [seq(0, 3)] * 5)]
    mods = ring_mods([10, 16, 22, 28], WHITE) + ring_mods([10, 16, 22, 28], 0x80A0A0A0, None, 2)  # 35 pop
    mods[4:4] = [star(grid(2 * r + 2, 2 * r + 2), r + 0.5, r + 0.5, r, 0xFFFFFFC0, 8) for r in (12, 18, 24, 30)]
    sets.append(sprite_set(mods, centred(mods), [seq(0, 4), seq(4, 4), seq(8, 4)]))
    mods = []                                                                            # 38 wall splash
    for side in (1, -1):
        for step in (1, 2, 3):
            g = grid(32, 32)
            for a in (-60, -30, 0, 30, 60):
                d = 4 * step + (2 if a == 0 else 0)
                disc(g, 15.5 + side * d * math.cos(math.radians(a)), 15.5 + d * math.sin(math.radians(a)),
                     3.2 - 0.5 * step, 0xFFA0D8FF)
            mods.append(g)
    sets.append(sprite_set(mods, centred(mods), [seq(0, 3), seq(3, 3)]))
    mods = [dots_mod(k, 0xFFFFE040) for k in range(10)] + ring_mods([19, 21, 23], WHITE, None, 2)  # 39 hud
    mods += [dots_mod(k, BROWN) for k in range(10)]
    sets.append(sprite_set(mods, centred(mods), [seq(0, 10), seq(0, 10), seq(10, 3), seq(10, 3), seq(13, 10)]))
    diamond = fill(grid(20, 20), lambda x, y: abs(x - 9.5) + abs(y - 9.5) <= 10, 2)      # 49 special overlay
    fill(diamond, lambda x, y: abs(x - 9.5) + abs(y - 9.5) <= 7.5, 1)
    frames = [[(0, 0, 0)]] * 5 + [[(1, -10, -10)]]
    sets.append(sprite_set([[[0]], diamond], frames, [[(i, 1)] for i in range(6)],
                           [[0, c, WHITE] for c in COLOURS]))
    sets.append(sprite_set([], [], [], [[0xFFFFFFFF], [0xFFFF5050], [0xFFFFE070]]))      # font
    mods = bubble_frames()                                                               # 25 bubbles
    anims = [[(i, 1)] for i in range(34)] + [[(63, 2), (64, 2)], [(63, 1), (64, 1), (63, 1)]] + [[(i, 1)] for i in range(36, 65)]
    sets.append(sprite_set(mods, centred(mods), anims))
    return sets

# ---------------------------------------------------------------- tables, text, levels
def tables():
    rows = [[400, 800, 1200, 1600, 2000, 3000, 4000, 1500], COLOURS] + [[]] * 9 + [[26, 26, 60, 650, 720, 760, len(STAGES)]]
    return [int_array([round(math.cos(i * 2 * math.pi / 256) * 256) for i in range(65)]),
            int_array([round(16 * math.sqrt(i)) for i in range(256)]), int_array2(rows)]

STRINGS = ["SCORE", "LEVEL", "NEXT", "DANGER!", "PAUSED", "Press FIRE to go on", "Right soft key: quit",
           "LEVEL CLEAR!", "LEVEL FAILED", "Press FIRE for the next level", "Press FIRE to retry", "NICE!",
           "GREAT!", "AMAZING!", "BONUS!", "ACHIEVEMENT UNLOCKED", "ALL LEVELS CLEAR!", "COMBO!", "ITEM!",
           "ACHIEVEMENTS", "WAVE", "BEST"]

def text():
    data, ends = [s.encode("utf-8") for s in STRINGS], []
    for s in data:
        ends.append((ends[-1] if ends else 0) + len(s))
    return struct.pack("<%di" % (len(ends) + 1), len(ends), *ends) + b"".join(data)

# Cell token = kind char + optional modifier char; '.' = empty.
KINDS = dict({str(k): k for k in range(7)}, B=7, D=8, H=9, C=10, K=12, R=13, I=36,
             **{ch: 14 + i for i, ch in enumerate("abcdefg")}, **{ch: 21 + i for i, ch in enumerate("hijklmn")},
             **{ch: 29 + i for i, ch in enumerate("opqrstu")})
MODS = {"L": 1, "S": 2, "T": 8, "X": 0x800, "Y": 0x1000}

STAGES = [
    [["0 0 0 1 1 1 2 2 3 3 3", "0 0 1 1 1 2 2 3 3 3", "2 2 3 3 0 0 0 1 1 2 2", "2 3 3 0 0 1 1 1 2 2",
      "1 1 2 2 3 3 0 0 1 1 2"],
     ["3 3 3 2 2 2 1 1 0 0 0", "3 3 2 2 2 1 1 0 0 0", "1 1 0 0 3 3 3 2 2 1 1", "1 0 0 3 3 2 2 2 1 1"]],
    [["0 0 0 1 1 1 2 2 2 3 3", "0 0 1T 1 1 2 2 3T 3 3", "4 4 4 0 0 0 1 1 1 2 2", "4 4 0 0S 0 1 1 2S 2 2",
      "3 3 B 4 4 4 0 0 C 1 1", "3 D 3 4 4S 0 B 0 H 1"]],
    [["0 0 0 1 1 1 2 2 2 3 3", "0 0L 1 1 1L 2 2 3L 3 3", "4 4 4L 0 0 0 1 1L 1 2 2", "4 4 a 0 0L 1 1 2 h 2",
      "3 3 b 4 4 K 0 0 c 1 1", "i 3 d 4 . . j 0 k 1"]],
    [["0 0 0 1 1 1 2 2 2 3 3", "0 0X 1 1 1 2 2Y 3 3 3", "4 4 o 0 0 0 1 1 p 2 2", "4 4 0 0 I 1 1 2X 2 2",
      "3 q 3 4 4 r 0 0 1 s 1", "3 3Y 4 I 4 0 R 0 1 1"]],
    [["0 0 0 1 1 2 2 2 3 3 3", "4 4 5 5 5 0 0 1 1 1", "2 2 3 3 4 4 4 5 5 0 0", "1 1 2 2 2 3 3 4 4 5",
      "5 5 0 0 1 1 1 2 2 3 3"]],
]

def members(rows):
    out = []
    for r, row in enumerate(rows):
        cells = row.split()
        assert len(cells) == (11 if r % 2 == 0 else 10), (r, row)
        for c, tok in enumerate(cells):
            if tok != ".":
                out.append((c + (r + r % 2) // 2, -r, KINDS[tok[0]], sum(MODS[m] for m in tok[1:])))
    return out

def cluster(mems, x=94, y=98, wave=0, ctype=0, anchored=1):
    head = struct.pack("<hhbbbbbhbi", x, y, wave, ctype, 0, anchored, 0, 0, 0, len(mems))
    return head + b"".join(struct.pack("<bbbi", *m) for m in mems)

def levels():
    out = []
    for i, st in enumerate(STAGES):
        cl = [cluster(members(rows), wave=w) for w, rows in enumerate(st)]
        if i == 4:
            cl.append(cluster([(-1, 0, 44, 0), (0, 0, 44, 0), (1, 0, 44, 0)], 500, 560, 0, 15, 0))
        out.append(bytes([len(cl)]) + b"".join(cl))
    return out

# ---------------------------------------------------------------- check
def read_pack(name):
    hdr = open(os.path.join(OUT, name), "rb").read()
    n, nc = struct.unpack_from("<HH", hdr)
    starts = list(struct.unpack_from("<%dH" % nc, hdr, 4)) + [n]
    res, flags = [], []
    for ci in range(nc):
        data = hdr if ci == 0 else open(os.path.join(OUT, "%s.%d" % (name, ci)), "rb").read()
        base, k = (4 + 2 * nc if ci == 0 else 0), starts[ci + 1] - starts[ci]
        tab = struct.unpack_from("<%di" % (k + 1), data, base)
        assert tab[0] == base + 4 * (k + 1) and tab[-1] == len(data)
        for i in range(k):
            e = data[tab[i]:tab[i + 1]]
            flags.append(e[0])
            res.append(lzma.decompress(e[1:], format=lzma.FORMAT_ALONE) if e[0] == 127 else e[1:])
    return res, flags

def parse(b, p=0):
    h, n = b[p], struct.unpack_from("<H", b, p + 1)[0]
    p += 3
    if h == 0x2E:
        out = []
        for _ in range(n):
            v, p = parse(b, p)
            out.append(v)
        return out, p
    w = h >> 4
    return list(struct.unpack_from("<" + "bhi"[w] * n, b, p)), p + n * (1, 2, 4)[w]

def check():
    t, fl = read_pack("t")
    tab = [parse(e)[0] for e in t]
    print("t: %d entries flags %s; cos[0,64]=%s sqrt[255]=%d rows=%d layout=%s" % (
        len(t), fl, [tab[0][0], tab[0][64]], tab[1][255], len(tab[2]), tab[2][11]))
    (txt,), fl = read_pack("txt_EN")
    cnt = struct.unpack_from("<i", txt)[0]
    ends = [0] + list(struct.unpack_from("<%di" % cnt, txt, 4))
    body = txt[4 + 4 * cnt:].decode("utf-8")
    strs = [body[ends[i]:ends[i + 1]] for i in range(cnt)]
    assert strs == STRINGS
    print("txt_EN: %d strings, flag %s, last=%r" % (cnt, fl, strs[-1]))
    gfx, fl = read_pack("gfx")
    for i, e in enumerate(gfx):
        rows, end = parse(e)
        assert end == len(e)
        m, f, a, p = rows[0]
        assert i == 5 or rows[1 + m][0] == 0
        assert len(rows) == 1 + m + p + f + a and len({len(r) for r in rows[1 + m:1 + m + p]}) <= 1
        assert all(r[0] <= 64 and r[1] <= 64 and len(r) == 2 + r[0] * r[1] for r in rows[1:1 + m])
        print("gfx %d: flag %d, %d bytes raw, row0 %s, palette len %d" % (
            i, fl[i], len(e), rows[0], len(rows[1 + m]) if p else 0))
    lv, fl = read_pack("lvl")
    for i, rec in enumerate(lv):
        p, info = 1, []
        for _ in range(rec[0]):
            x, y, wave, ctype, _, anch, _, _, _, nm = struct.unpack_from("<hhbbbbbhbi", rec, p)
            p += 16
            ms = [struct.unpack_from("<bbbi", rec, p + 7 * j) for j in range(nm)]
            p += 7 * nm
            info.append("(%d,%d) wave %d type %d anchored %d: %d members, kinds %s, flags %s" % (
                x, y, wave, ctype, anch, nm, sorted({m[2] for m in ms}), sorted(m[3] for m in ms if m[3])))
        assert p == len(rec)
        print("lvl %d: flag %d, %d clusters\n   %s" % (i, fl[i], rec[0], "\n   ".join(info)))
    for name in sorted(os.listdir(OUT)):
        print("%-10s %7d bytes" % (name, os.path.getsize(os.path.join(OUT, name))))

if __name__ == "__main__":
    if "--check" in sys.argv:
        check()
    else:
        os.makedirs(OUT, exist_ok=True)
        write_pack("t", [tables()])
        write_pack("txt_EN", [[text()]])
        sets = all_sets()
        write_pack("gfx", [sets[:6], sets[6:]])
        write_pack("lvl", [levels()])

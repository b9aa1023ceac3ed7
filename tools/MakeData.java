// Writes the level side's data into src/main/resources/ (the classpath root that Game.openStream
// reads): res.bin, map.bin, tables.bin, level0.bin to level5.bin, and the placeholder PNGs they
// name (a_*.png). Run from the repo root:  java tools/MakeData.java
// Output is deterministic: no anti-aliasing, no timestamps, everything written in a fixed order.
//
// res.bin     (Game.loadResources) byte group count, (count + 1) int offsets from the end of the
//             table, each group a sprite sheet in SpriteSheet.read's layout; then a short sprite
//             count, (count + 1) int offsets and the sprites in SavedState.read's layout. Group g
//             draws sprite g: 0 effects (Game.effectSheet), 1 bullets (Game.bulletSheet), then one
//             sheet per actor class (SHEETS below). Groups 0 and 1 are also the menu's.
// map.bin     (TileMap.load) one map per level, one tile group, one palette (obstacles), and the
//             two tile sprites a_tiles and a_decor (Game.mapCellCount = 2).
// tables.bin  (Game.loadTables) short n, classFlags[n], classGroups[n]; short m, valueTable[m];
//             byte groups, per group byte scripts, per script short length and its 9-byte records.
// levelN.bin  (Game.readLevel) byte map id, byte script group, short[4] walk bounds; byte rows and
//             per row byte n + n shorts (MapData.tileAttributes: x,y steps); byte paths and per path
//             byte n + n * 3 shorts (MapData.tilesExtra: row, repeats, animation); byte actors and
//             per actor byte n + n shorts (attrs[0..n-1], the rest 0; attrs[1] is the actor's index,
//             attrs[14] the WaveSpawner it is registered with, 0 none);
//             byte triggers and per trigger short actor id, byte n, n shorts of commands (Game.runTrigger).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds every binary data file and placeholder image the level side loads, and writes them under
 * OUT. Actor animations are declared as A and F records in SHEETS. sheet() turns each entry into a
 * sprite-sheet block: it merges look-alike frames into shared pictures, which pack() lays out in
 * one image per sprite, and it appends the matching sprite record. resBin() gathers both tables.
 * mapBin(), tablesBin() and levelBin() write the maps, the class and script tables, and each
 * level's actors and triggers, sharing obstacles(), ally() and the SHEETS order as sheet ids. The
 * static images map fills up as a side effect of pack() and digits(), so main() writes PNGs only
 * after all producers have run.
 */
public class MakeData {
	/**
	 * Resolved against the working directory, so the run must start at the repo root; main creates
	 * the directory when it is absent.
	 */
	static final Path OUT = Paths.get("src/main/resources");

	/** A big-endian byte writer that hands its bytes back. */
	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Returns a copy of everything written so far. DataOutputStream keeps no buffer of its
		 * own, so nothing needs flushing first.
		 */
		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/**
		 * writeShort keeps only the low 16 bits of each int. Returning this lets further writes
		 * chain on, as in shorts(1, id, 0).writeByte(0).
		 */
		Out shorts(int... values) throws IOException {
			for (int v : values) writeShort(v);
			return this;
		}
	}

	// Boxes are {x0, y0, x1, y1} from an actor's feet, facing +x.
	static final int[] NONE = {0, 0, 0, 0}, MAN = {-10, -44, 10, 0}, LYING = {-22, -12, 22, 0},
			GRAB = {8, -32, 20, -16}, FRONT = {6, -36, 34, -16}, AROUND = {-30, -36, 30, -10},
			UP = {4, -56, 28, -20}, WIDE = {-40, -20, 40, 0}, GUN = {14, -32, 18, -28},
			SPIKES = {-14, -20, 14, 0}, REACH = {-30, -24, 30, 0}, CRATE = {-12, -24, 12, 0},
			RUBBLE = {-14, -8, 14, 0}, SMALL_MAN = {-8, -36, 8, 0}, LAMP = {-4, -40, 4, 0},
			ITEM = {-12, -16, 12, 8}, THROWN = {-6, -6, 6, 6}, BULLET = {-6, -3, 6, 3},
			BURST = {-10, -8, 10, 8}, RIPPLE = {-12, -4, 12, 2};

	/** A frame: ticks, the four flag nibbles of SpriteSheet, body box (region 1), hit box (region 2), colour, mark colour (a carried item; 0 none). */
	record F(int dur, int n0, int n1, int n2, int n3, int[] body, int[] hit, int color, int mark) {}

	/** An animation (a sheet cell): its step per tick (tileInfo, SceneActor.getAnimLength) and frames. */
	record A(int speed, F[] frames) {}

	/**
	 * The short forms leave no hit box, zero flag nibbles and no mark; without a body argument the
	 * body is MAN.
	 */
	static F f(int dur, int color) {
		return new F(dur, 0, 0, 0, 0, MAN, NONE, color, 0);
	}

	static F f(int dur, int color, int[] body) {
		return new F(dur, 0, 0, 0, 0, body, NONE, color, 0);
	}

	static F f(int dur, int color, int[] body, int[] hit, int n0, int n1, int n2, int n3) {
		return new F(dur, n0, n1, n2, n3, body, hit, color, 0);
	}

	static A a(int speed, F... frames) {
		return new A(speed, frames);
	}

	/** The state groups' colours of one class: 0 moving, 1 attacking, 2 special, 3 hurt, 4 down. */
	static int shade(int c, int group) {
		// Channels come from the low 24 bits, so any alpha in c is dropped and the result is
		// always opaque. Example, shade(0x3070e0, 1): r 48, g 112, b 224 become (48+255)/2 = 151,
		// 183 and 239, giving 0xff97b7ef.
		int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
		switch (group) {
		case 1: r = (r + 255) / 2; g = (g + 255) / 2; b = (b + 255) / 2; break;
		case 2: r = (r + 170) / 2; g = g / 2; b = (b + 255) / 2; break;
		case 3: r = 255; g = g / 2; b = b / 2; break;
		case 4: r = r / 2; g = g / 2; b = b / 2; break;
		default: break;
		}
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	/** One step of the combo (BattleUnit states 5-7): the hit frame's nibble 3 is the hit's strength and its duration the enemy's reaction (13 + duration). */
	static A swing(int c, int strength, int hitTicks) {
		// Only the second frame has a hit box (FRONT), with nibble 2 set to 2 and nibble 3 to the
		// strength. All three combo steps run at speed 3.
		return a(3, f(1, c), f(hitTicks, c, MAN, FRONT, 0, 0, 2, strength), f(2, c), f(2, c));
	}

	/** BattleUnit's animations, indexed as its stateFrames table names them. */
	static A[] hero(int c) {
		int m = shade(c, 0), t = shade(c, 1), s = shade(c, 2), h = shade(c, 3), d = shade(c, 4);
		// There are 41 rows so that every index the stateFrames table may name exists. Rows not
		// set below all hold the same standing animation object.
		A[] x = new A[41];
		Arrays.fill(x, a(3, f(4, m), f(4, m)));                                    // 0 standing (and unused rows)
		x[1] = a(3, f(2, m, MAN, GRAB, 1, 0, 0, 0), f(2, m, MAN, GRAB, 1, 0, 0, 0)); // walk: flagged frames grab
		x[2] = a(6, f(2, m), f(2, m));                                             // run
		x[5] = swing(t, 1, 1);
		x[6] = swing(t, 2, 1);
		x[7] = swing(t, 4, 2);
		// Two hits in one animation: frames 1 and 3 carry FRONT with nibble 3 = 3. x[11] repeats
		// the pattern with the AROUND box at speed 2.
		x[9] = a(5, f(1, s), f(1, s, MAN, FRONT, 0, 0, 0, 3), f(1, s), f(1, s, MAN, FRONT, 0, 0, 0, 3), f(2, s));
		x[11] = a(2, f(1, s), f(1, s, MAN, AROUND, 0, 0, 0, 3), f(1, s), f(1, s, MAN, AROUND, 0, 0, 0, 3), f(2, s));
		x[12] = a(2, f(2, s), f(1, s, MAN, UP, 0, 0, 0, 5), f(3, s));             // state 13
		x[13] = a(2, f(2, s), f(1, s), f(1, s, MAN, WIDE, 0, 0, 0, 4), f(3, s));  // state 12: frame 2 shakes
		x[14] = a(2, f(4, t));                                                     // holding a grabbed enemy
		x[19] = a(2, f(3, m), f(3, t));                                            // picking up
		x[20] = a(2, f(3, s), f(3, m), f(3, s), f(3, m));                          // level up
		x[21] = a(2, f(6, m), f(6, d));                                            // bored
		x[22] = a(0, f(4, d, LYING), f(4, d, LYING), f(4, d));                     // down
		x[23] = a(2, f(3, h), f(3, h));
		x[24] = a(4, f(3, h), f(3, h), f(3, h));
		x[27] = a(2, f(3, h), f(3, h));
		x[31] = a(4, f(3, h), f(3, h, LYING), f(3, h, LYING));
		x[34] = a(0, f(4, h), f(4, d, LYING), f(4, d, LYING), f(4, d, LYING));     // out of health
		x[37] = a(0, f(3, m), f(3, s), f(3, m), f(3, s));                          // back on a new life
		return x;
	}

	/** EnemyUnit2's animations, indexed as its frameIndexTable names them. */
	static A[] brawler(int c) {
		int m = shade(c, 0), t = shade(c, 1), h = shade(c, 3), d = shade(c, 4);
		// The same builder makes the brawler, gunner and chaser sheets, which differ only in
		// colour. Rows not listed below stand still at speed 0.
		A[] x = new A[25];
		Arrays.fill(x, a(0, f(4, m), f(4, m)));
		x[1] = a(2, f(3, m), f(3, m));
		x[2] = a(4, f(2, m), f(2, m));
		x[3] = a(0, f(3, t), f(2, t, MAN, FRONT, 0, 0, 0, 1), f(3, t));   // the player reels (state 23)
		x[4] = a(0, f(3, t), f(2, t, MAN, FRONT, 1, 0, 0, 1), f(3, t));   // state 24
		x[5] = a(1, f(4, t), f(3, t, MAN, FRONT, 6, 0, 0, 2), f(3, t));   // knocks down (29), shakes
		x[6] = a(0, f(3, t), f(2, t, MAN, FRONT, 0, 0, 0, 1), f(2, t));
		x[7] = a(3, f(2, t), f(2, t, MAN, FRONT, 1, 0, 0, 1), f(2, t));   // dash attack
		x[8] = a(0, f(4, d));                                             // blocks
		x[9] = a(0, f(4, h));                                             // held
		x[11] = a(0, f(3, h), f(3, d), f(3, d, LYING), f(3, d, LYING));   // dying
		x[12] = a(2, f(2, h), f(2, h));
		x[13] = a(2, f(2, h), f(2, h));
		x[14] = a(3, f(3, h), f(3, h, MAN, AROUND, 0, 0, 0, 1), f(3, d, LYING), f(3, d, LYING));
		x[17] = a(3, f(3, h), f(3, d, LYING), f(3, d, LYING));
		x[18] = a(2, f(3, h), f(3, d, LYING), f(3, d, LYING));
		x[20] = a(0, f(3, d), f(3, m));                                   // getting up
		x[21] = a(0, f(6, t), f(6, m));                                   // taunt
		x[22] = a(0, f(3, t), f(1, t, MAN, GUN, 1, 0, 0, 0), f(3, t));    // shoots from the gun box
		x[24] = a(0, f(4, d, LYING));
		return x;
	}

	static A[] trap(int c) {
		int m = shade(c, 0), t = shade(c, 1), h = shade(c, 3), d = shade(c, 4);
		A hurt = a(0, f(3, h, SPIKES), f(3, m, SPIKES));
		// Eight rows, and rows 4, 5 and 7 share one hurt animation object. Every frame uses the
		// SPIKES body; only row 3's third frame reaches out with REACH.
		return new A[] {a(0, f(8, m, SPIKES)), a(0, f(3, h, SPIKES), f(3, d, SPIKES)), a(0, f(6, m, SPIKES), f(6, d, SPIKES)),
				a(0, f(6, m, SPIKES), f(6, t, SPIKES), f(2, t, SPIKES, REACH, 0, 0, 0, 1), f(4, t, SPIKES)),
				hurt, hurt, a(0, f(4, d, SPIKES)), hurt};
	}

	static A[] crate(int c) {
		int m = shade(c, 0), h = shade(c, 3), d = shade(c, 4);
		// Three rows. The breaking row trades the CRATE body for the lower RUBBLE box, and its
		// second frame sets nibble 2 with no hit box.
		return new A[] {a(0, f(8, m, CRATE)), a(0, f(2, h, CRATE), f(2, m, CRATE)),
				a(0, f(2, d, CRATE), f(2, d, RUBBLE, NONE, 0, 0, 1, 0), f(3, d, RUBBLE))}; // frame 1 drops the item
	}

	static A[] walker(int c) {
		// Two rows on SMALL_MAN: row 0 at speed 1, row 1 at speed 0. These are animations 0 and 1
		// named by the walker script in tablesBin.
		return new A[] {a(1, f(4, shade(c, 0), SMALL_MAN), f(4, shade(c, 1), SMALL_MAN)), a(0, f(3, shade(c, 1), SMALL_MAN), f(3, shade(c, 2), SMALL_MAN))};
	}

	static A[] lamp(int c) {
		return new A[] {a(0, f(3, shade(c, 0), LAMP), f(3, shade(c, 1), LAMP), f(3, shade(c, 0), LAMP), f(3, shade(c, 4), LAMP))};
	}

	/** ItemPickup: 0 lying, 1 dropped, 2 vanishing, 3 thrown; a carried kind adds the hero's animations at 4 + n (ItemPickup.getKind). */
	static A[] item(int c, boolean carried) {
		// Rows 0 to 3 are the same for every item kind. The thrown row has no body, only the
		// THROWN hit box.
		List<A> x = new ArrayList<>(List.of(a(0, f(6, shade(c, 0), ITEM), f(6, shade(c, 1), ITEM)),
				a(0, f(2, shade(c, 1), ITEM), f(2, shade(c, 0), ITEM)), a(0, f(2, shade(c, 4), ITEM), f(2, shade(c, 0), ITEM)),
				a(0, f(2, shade(c, 0), NONE, THROWN, 0, 0, 0, 0), f(2, shade(c, 1), NONE, THROWN, 0, 0, 0, 0))));
		// For carried kinds all 41 hero rows follow, so a_gun and a_grenade have 45 rows each. For
		// other kinds the loop runs over an empty array.
		for (A h : carried ? hero(0x3070e0) : new A[0]) {
			// Each copied frame keeps its timing, nibbles and boxes but takes the item colour as
			// its mark. The alpha is forced to 0xff, so the mark is nonzero even when c is 0, and
			// union() and the painter then add the 8 by 8 mark square at (8, -30).
			x.add(new A(h.speed, Arrays.stream(h.frames).map(o -> new F(o.dur, o.n0, o.n1, o.n2, o.n3, o.body, o.hit, o.color, 0xff000000 | c)).toArray(F[]::new)));
		}
		return x.toArray(new A[0]);
	}

	static A[] effects() {
		A[] x = new A[8];
		for (int i = 0; i < 8; i++) x[i] = a(0, f(3, 0xffc0e0ff, RIPPLE), f(3, 0xff80a0e0, RIPPLE));
		return x;
	}

	static A[] bullets() {
		A[] x = new A[12];
		// Even rows are a two-frame shot on BULLET, odd rows a three-frame burst on BURST; six
		// pairs make 12 rows.
		for (int i = 0; i < 12; i += 2) {
			x[i] = a(0, f(2, 0xffffff40, NONE, BULLET, 0, 0, 0, 0), f(2, 0xffffc000, NONE, BULLET, 0, 0, 0, 0));
			x[i + 1] = a(0, f(2, 0xffffffff, NONE, BURST, 0, 0, 0, 0), f(2, 0xffffa000, NONE, BURST, 0, 0, 0, 0), f(2, 0xff804000, NONE, BURST, 0, 0, 0, 0));
		}
		return x;
	}

	/** The res.bin groups in order: image name and animations. Game.spriteSheets has a slot for each. */
	static final Object[][] SHEETS = {
		{"a_fx", effects()}, {"a_shot", bullets()}, {"a_hero", hero(0x3070e0)}, {"a_brawler", brawler(0xb04030)},
		{"a_gunner", brawler(0x40a040)}, {"a_chaser", brawler(0x802060)}, {"a_trap", trap(0x806020)},
		{"a_crate", crate(0xa07040)}, {"a_walker", walker(0xe0d040)}, {"a_lamp", lamp(0xffe080)},
		{"a_heal", item(0xff4080, false)}, {"a_energy", item(0x40a0ff, false)}, {"a_gold", item(0xffd700, false)},
		{"a_life", item(0x40ff80, false)}, {"a_bigheal", item(0xff80c0, false)}, {"a_gun", item(0x909090, true)},
		{"a_grenade", item(0x306030, true)},
	};

	// ---- pictures: one solid shape per frame, packed into one image per sprite ----

	static final Map<String, BufferedImage> images = new LinkedHashMap<>();

	/** Packs the pictures (w, h, painter) left to right in rows 512 wide; returns the frame rects. */
	static short[] pack(String name, List<int[]> sizes, List<java.util.function.BiConsumer<Graphics2D, int[]>> painters) {
		// Four shorts per picture: x, y, width and height inside the packed image.
		short[] rects = new short[sizes.size() * 4];
		int x = 0, y = 0, row = 0;
		for (int i = 0; i < sizes.size(); i++) {
			int[] s = sizes.get(i);
			// A picture that would cross x 512 starts a new row below the tallest picture of the
			// current one. Example: eighteen 32 by 32 tiles fit sixteen to a row, so tiles 16 and
			// 17 land at y 32 and the image is 512 by 64.
			if (x + s[0] > 512) {
				x = 0;
				y += row;
				row = 0;
			}
			rects[i * 4] = (short) x;
			rects[i * 4 + 1] = (short) y;
			rects[i * 4 + 2] = (short) s[0];
			rects[i * 4 + 3] = (short) s[1];
			x += s[0];
			row = Math.max(row, s[1]);
		}
		// Width is the widest right edge, at least 1, and height the last row's bottom, clamped to
		// 1 below. An empty list therefore still yields a 1 by 1 image.
		int w = 1, h = y + row;
		for (int i = 0; i < sizes.size(); i++) w = Math.max(w, rects[i * 4] + rects[i * 4 + 2]);
		BufferedImage img = new BufferedImage(w, Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < sizes.size(); i++) {
			painters.get(i).accept(g, new int[] {rects[i * 4], rects[i * 4 + 1]});
		}
		g.dispose();
		// Images are keyed by name, so a later pack or digits call with the same name replaces the
		// earlier picture.
		images.put(name, img);
		return rects;
	}

	static byte[] sprite(String name, short[] rects) throws IOException {
		Out out = new Out();
		// The record is the name in modified UTF-8 with its length prefix, a frame count, then the
		// rectangles. The count is one byte, so a sprite holds up to 255 frames.
		out.writeUTF(name);
		out.writeByte(rects.length / 4);
		for (short r : rects) out.writeShort(r);
		return out.bytes();
	}

	static int[] union(F fr) {
		int[] u = null;
		// Joins the body, hit and mark boxes that have area; NONE and any box with zero width or
		// height are skipped. Example: MAN with FRONT gives {-10, -44, 34, 0}, a 44 by 44 picture
		// whose corner sits at (-10, -44) from the feet.
		for (int[] r : new int[][] {fr.body, fr.hit, fr.mark != 0 ? new int[] {8, -30, 16, -22} : NONE}) {
			if (r[0] != r[2] && r[1] != r[3]) {
				u = u == null ? r.clone() : new int[] {Math.min(u[0], r[0]), Math.min(u[1], r[1]), Math.max(u[2], r[2]), Math.max(u[3], r[3])};
			}
		}
		// A frame with no box at all still gets a 2 by 2 picture around the feet.
		return u == null ? new int[] {-1, -1, 1, 1} : u;
	}

	static int index(List<String> list, String key) {
		// Returns the key's position, appending the key first if it is new, so positions follow
		// first-seen order.
		if (!list.contains(key)) list.add(key);
		return list.indexOf(key);
	}

	/** A sheet in SpriteSheet.read's layout, one layer drawing sprite id; its picture goes to images and sprites. */
	static byte[] sheet(int id, String name, A[] anims, List<byte[]> sprites) throws IOException {
		// Both region lists start with the empty box, so NONE, whose stripped string is "0,0,0,0",
		// always gets region index 0.
		List<String> steps = new ArrayList<>(), regA = new ArrayList<>(List.of("0,0,0,0")), regB = new ArrayList<>(List.of("0,0,0,0"));
		List<Integer> speeds = new ArrayList<>();
		List<F> stepFrames = new ArrayList<>();
		for (A an : anims) {
			for (F fr : an.frames) {
				// The picture key leaves out duration and flag nibbles. Frames that look the same
				// therefore share one picture and differ only in their per-frame words.
				String key = fr.color + "/" + fr.mark + "/" + Arrays.toString(fr.body) + Arrays.toString(fr.hit);
				// Checked before index() adds the key, so stepFrames holds the first frame of each
				// key in the same order as steps.
				if (!steps.contains(key)) stepFrames.add(fr);
				index(steps, key);
			}
		}
		List<int[]> sizes = new ArrayList<>();
		List<java.util.function.BiConsumer<Graphics2D, int[]>> painters = new ArrayList<>();
		for (F fr : stepFrames) {
			int[] u = union(fr);
			// The picture takes the union's size. The painter offsets every box by -u so the
			// union's corner lands on the picture's corner.
			sizes.add(new int[] {u[2] - u[0], u[3] - u[1]});
			painters.add((g, at) -> {
				int[] b = fr.body, h = fr.hit;
				g.setColor(new Color(fr.color, true));
				g.fillRect(at[0] + b[0] - u[0], at[1] + b[1] - u[1], b[2] - b[0], b[3] - b[1]);
				g.setColor(new Color(shade(fr.color, 4), true));
				// A dark marker at the body's +x edge shows facing, up to 4 wide and 8 tall. The
				// max and min keep it inside bodies narrower than 4 or shorter than 8, and a
				// zero-size body draws nothing.
				g.fillRect(at[0] + Math.max(b[0], b[2] - 4) - u[0], at[1] + b[1] - u[1], Math.min(4, b[2] - b[0]), Math.min(8, b[3] - b[1]));
				g.setColor(new Color(shade(fr.color, 1), true));
				// The hit box is painted over the body in the lighter attack shade; NONE has no
				// size and paints nothing.
				g.fillRect(at[0] + h[0] - u[0], at[1] + h[1] - u[1], h[2] - h[0], h[3] - h[1]);
				if (fr.mark != 0) {
					g.setColor(new Color(fr.mark, true));
					g.fillRect(at[0] + 8 - u[0], at[1] - 30 - u[1], 8, 8);
				}
			});
		}
		// Appending here keeps the sprite list in call order, which resBin relies on so that sheet
		// id i draws sprite i.
		sprites.add(sprite(name, pack(name, sizes, painters)));
		Out out = new Out();
		out.shorts(1, id, 0).writeByte(0);  // one layer: sprite id, no groups, no variants
		out.writeShort(stepFrames.size());  // one entry per picture: sprite id << 16 | frame
		// The sprite id goes in the high 16 bits and the picture's frame in the low 16: sheet 3,
		// picture 5 becomes 0x00030005.
		for (int i = 0; i < stepFrames.size(); i++) out.writeInt(id << 16 | i);
		out.writeShort(stepFrames.size());
		for (F fr : stepFrames) {
			// Region indexes are single bytes, so a sheet can hold at most 256 distinct body boxes
			// and 256 hit boxes, the empty one included.
			out.writeByte(index(regA, Arrays.toString(fr.body).replaceAll("[\\[\\] ]", "")));
			out.writeByte(index(regB, Arrays.toString(fr.hit).replaceAll("[\\[\\] ]", "")));
		}
		for (int i = 0; i < stepFrames.size(); i++) out.writeByte(1);
		// There are count plus one step starts; step i runs from command i up to command i + 1.
		for (int i = 0; i <= stepFrames.size(); i++) out.writeShort(i);
		out.writeShort(stepFrames.size()); // one command per step: entry, x and y of the picture's corner
		for (int i = 0; i < stepFrames.size(); i++) {
			int[] u = union(stepFrames.get(i));
			// The entry sits at bit 18 and up, and x and y each keep nine bits in two's
			// complement, so offsets must lie in -256..255. Example: corner (-10, -44) becomes 502
			// << 9 | 468 for entry 0.
			out.writeInt(i << 18 | (u[0] & 511) << 9 | (u[1] & 511));
		}
		out.writeShort(anims.length);
		for (A an : anims) {
			// Each animation writes the index of its speed in a table of distinct speeds, numbered
			// in first-seen order. The lookup comes before the add, so a new speed gets the next
			// index.
			out.writeByte(speeds.indexOf(an.speed) < 0 ? speeds.size() : speeds.indexOf(an.speed));
			if (!speeds.contains(an.speed)) speeds.add(an.speed);
		}
		int frames = 0;
		for (A an : anims) out.writeByte(an.frames.length);
		for (A an : anims) {
			// Start of each animation's frames, counted in shorts because every frame is two
			// shorts. Animations of 2 and 3 frames start at 0 and 4.
			out.writeShort(frames * 2);
			frames += an.frames.length;
		}
		// The end offset and the total frame count follow the starts.
		out.shorts(frames * 2, frames);
		for (A an : anims) {
			for (F fr : an.frames) {
				String key = fr.color + "/" + fr.mark + "/" + Arrays.toString(fr.body) + Arrays.toString(fr.hit);
				// The picture index fills the low 10 bits, so a sheet holds up to 1024 pictures,
				// and the duration sits above it. Example: picture 5 for 3 ticks is 5 | 3 << 10 =
				// 3077.
				out.writeShort(steps.indexOf(key) | fr.dur << 10);
				// Each nibble must stay below 16, or it spills into the next one.
				out.writeShort(fr.n0 | fr.n1 << 4 | fr.n2 << 8 | fr.n3 << 12);
			}
		}
		out.shorts(regA.size(), regB.size());
		// Each region is written as four shorts, parsed back from the same comma strings used as
		// keys.
		for (List<String> regions : List.of(regA, regB)) for (String r : regions) for (String v : r.split(",")) out.writeShort(Integer.parseInt(v));
		out.writeShort(speeds.size());
		// Five bytes per speed: the speed itself, then four zero bytes.
		for (int s : speeds) out.write(new byte[] {(byte) s, 0, 0, 0, 0});
		return out.bytes();
	}

	/** A table of byte blocks: the count in countBytes bytes (0, 1 or 2), (count + 1) int offsets, the blocks. */
	static void blocks(DataOutputStream out, List<byte[]> list, int countBytes) throws IOException {
		// countBytes 0 writes no count, for a table whose size the reader already knows.
		if (countBytes == 2) out.writeShort(list.size());
		else if (countBytes == 1) out.writeByte(list.size());
		int at = 0;
		for (byte[] b : list) {
			// Offsets count from the end of the offset table. Blocks of 3 and 5 bytes give offsets
			// 0, 3 and 8, the last marking the end.
			out.writeInt(at);
			at += b.length;
		}
		out.writeInt(at);
		for (byte[] b : list) out.write(b);
	}

	static byte[] resBin() throws IOException {
		List<byte[]> sheets = new ArrayList<>(), sprites = new ArrayList<>();
		// sheet(i, ...) appends sprite i, so the group and sprite tables line up index by index
		// with SHEETS.
		for (int i = 0; i < SHEETS.length; i++) sheets.add(sheet(i, (String) SHEETS[i][0], (A[]) SHEETS[i][1], sprites));
		Out out = new Out();
		// The group count is a byte, so SHEETS must stay within 255 entries; the sprite count is a
		// short.
		blocks(out, sheets, 1);
		blocks(out, sprites, 2);
		return out.bytes();
	}

	// ---- the maps: 32-pixel tiles, 10 rows; rows 0-4 a wall behind the midground (layer 2 = 1). map.bin
	// stays under 8 KB: TileMap.load skips with InputStream.skip, which a BufferedInputStream does only
	// within its 8 KB buffer. ----

	static final int LEVELS = 6, ROWS = 10, TILE = 32;
	static final int[] FLOOR = {0x3a7d44, 0x2e6a9e, 0x8a5a2b, 0x7a3e8e, 0x9e3a3a, 0x3a8a8a};

	static int cols(int level) {
		// Each level is three columns wider than the last: 30 columns (960 px) on level 0, 45 on
		// level 5.
		return 30 + 3 * level;
	}

	/** Obstacle cells {column, row, palette entry}: 0 a barrel, 1 a pillar. */
	static int[][] obstacles(int level) {
		int w = cols(level);
		// Positions shift with the width so each level differs. levelBin reads the same list to
		// keep actors off these cells.
		return new int[][] {{9, 6, 0}, {13, 5, 1}, {w - 7, 8, 0}, {w / 2 + 6, 5, 1}, {w - 15, 9, 0}};
	}

	static byte[] mapBin() throws IOException {
		List<byte[]> maps = new ArrayList<>();
		for (int l = 0; l < LEVELS; l++) {
			int w = cols(l);
			// Three layers of width times 10 bytes: l0 picks the ground frame, l1 an obstacle
			// palette entry or -1 for none, and l2 the per-cell value. Across six levels they
			// total 225 columns times 30 bytes, 6750 bytes, most of the 8 KB budget.
			byte[] l0 = new byte[w * ROWS], l1 = new byte[w * ROWS], l2 = new byte[w * ROWS];
			Arrays.fill(l1, (byte) -1);
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < w; c++) {
					// Each level owns frames l * 3 to l * 3 + 2. Wall rows take l * 3 + 2, while
					// floor rows alternate l * 3 and l * 3 + 1. Example: level 2, row 7, column 4
					// gives 6 + (11 & 1) = 7.
					l0[r * w + c] = (byte) (l * 3 + (r < 5 ? 2 : (r + c) & 1));
					l2[r * w + c] = (byte) (r < 5 ? 1 : 0);
				}
			}
			// o[1] is the row and o[0] the column, so the cell is row * width + column.
			for (int[] o : obstacles(l)) l1[o[1] * w + o[0]] = (byte) o[2];
			if (l == 1) {  // a puddle: layer 2 value 3 starts the ground effect
				for (int c = 6; c < 8; c++) l2[8 * w + c] = 3;
			}
			Out out = new Out();
			// The width goes into one byte; level 5 has 45 columns.
			out.write(new byte[] {(byte) w, ROWS, TILE, TILE, 0, 0});
			out.write(l0); out.write(l1); out.write(l2);
			maps.add(out.bytes());
		}
		Out g = new Out();
		g.writeByte(1);                  // the group marks sprite 0 (the tiles) to be read
		g.shorts(0, 0).writeByte(LEVELS * 3);  // layer-0 value v draws frame v of sprite 0, unmirrored
		for (int i = 0; i < LEVELS * 3; i++) g.write(new byte[] {0, (byte) i});
		g.writeByte(LEVELS * 3);
		for (int i = 0; i < LEVELS * 3; i++) g.write(new byte[] {(byte) i, 0});
		Out p = new Out();
		p.writeByte(1);                  // the palette marks sprite 1 (the obstacles): a barrel, a pillar
		p.shorts(1, 0).write(new byte[] {2, 1, 0, 1, 1, 2, 1, 0, 0, 2, -10, 1, 1, 0, 4, -40});
		Out out = new Out();
		// An empty table still writes its count byte 0 and the single end offset 0.
		blocks(out, List.of(), 1);
		blocks(out, maps, 1);
		blocks(out, List.of(g.bytes()), 1);
		blocks(out, List.of(p.bytes()), 1);
		List<int[]> sizes = new ArrayList<>();
		List<java.util.function.BiConsumer<Graphics2D, int[]>> painters = new ArrayList<>();
		for (int l = 0; l < LEVELS; l++) {
			for (int k = 0; k < 3; k++) {
				// Frames are made in the same l * 3 + k order that layer 0 indexes. Every FLOOR
				// channel is at least 0x10, so subtracting 0x101010 never borrows between
				// channels. Example, level 0: 0x3a7d44, 0x2a6d34, 0x1d3e22.
				int c = k == 2 ? shade(FLOOR[l], 4) : 0xff000000 | FLOOR[l] - k * 0x101010;
				sizes.add(new int[] {TILE, TILE});
				painters.add((gr, at) -> { gr.setColor(new Color(c, true)); gr.fillRect(at[0], at[1], TILE, TILE); });
			}
		}
		byte[] tiles = sprite("a_tiles", pack("a_tiles", sizes, painters));
		// Frames 0 and 1 of the palette's sprite, opaque blocks 28 by 42 and 24 by 72.
		byte[] decor = sprite("a_decor", pack("a_decor", List.of(new int[] {28, 42}, new int[] {24, 72}), List.of(
				(gr, at) -> { gr.setColor(new Color(0x8a4a20)); gr.fillRect(at[0], at[1], 28, 42); },
				(gr, at) -> { gr.setColor(new Color(0x9098a8)); gr.fillRect(at[0], at[1], 24, 72); })));
		blocks(out, List.of(tiles, decor), 0);  // Game.mapCellCount = 2 sprites, no count before them
		return out.bytes();
	}

	// ---- classes, scripts and levels ----

	// Class ids (attrs[0]); Game.makeActor makes the class of each.
	static final int HERO = 0, TRAP = 1, BRAWLER = 2, GUNNER = 3, CRATE_C = 5, WALKER = 6, ZONE = 7, CONTROL = 8,
			WAVE = 9, CHASER = 10, SIGN = 11, LAMP_C = 12, GOLD = 34, HEAL = 36, ENERGY = 38, BIGHEAL = 39,
			LIFE = 40, GUN_C = 41, GRENADE = 42, CLASSES = 43;

	static byte[] tablesBin() throws IOException {
		Out out = new Out();
		// Both per-class tables have CLASSES entries, indexed by class id.
		out.writeShort(CLASSES);
		// class flag 2: enemies push each other aside; class group 46 publishes a script's direction
		for (int c = 0; c < CLASSES; c++) out.writeShort(c == BRAWLER || c == GUNNER || c == CHASER ? 2 : 0);
		// Classes below GOLD (34) go in group 1 and the item classes from 34 up in group 2, except
		// the walker, which gets 46.
		for (int c = 0; c < CLASSES; c++) out.writeShort(c == WALKER ? 46 : c < 34 ? 1 : 2);
		short[] values = {0, 50, 99, 100};       // event priorities (SceneActor.playAttackSound)
		out.writeShort(values.length);
		for (short v : values) out.writeShort(v);
		out.writeByte(LEVELS);
		for (int l = 0; l < LEVELS; l++) {       // one script per level: the walker's dance
			// The script starts at ally(l), the same point where levelBin places the walker.
			int x = ally(l)[0], y = ally(l)[1];
			// From time 0 to 8 it moves 48 px toward +x facing +x, switches to animation 1 at 16
			// without the facing flag, and is back by 24. Flag 8 at time 25 ends the script.
			int[][] rec = {{0, 0, 0, x, y, 1}, {8, 0, 0, x + 48, y, 1}, {16, 1, 0, x + 48, y, 0}, {24, 0, 0, x, y, 0}, {25, 0, 0, x, y, 8}};
			// Each group holds exactly one script. Its length counts bytes: 5 records of 9 bytes
			// make 45.
			out.writeByte(1);
			out.writeShort(rec.length * 9);
			for (int[] r : rec) {  // time, animation, direction, x, y, flags (1 face +x, 8 end)
				// 2 + 1 + 1 + 2 + 2 + 1 bytes, the 9 that the length assumes.
				out.shorts(r[0]).write(new byte[] {(byte) r[1], (byte) r[2]});
				out.shorts(r[3], r[4]).writeByte(r[5]);
			}
		}
		return out.bytes();
	}

	static int[] ally(int level) {
		// Level 2 gives (332, 280); x moves 16 px per level.
		return new int[] {300 + 16 * level, 280};
	}

	static short[] actor(List<short[]> list, int cls, int flags, int sheet, int x, int y, int dir) {
		// 49 attributes. attrs[1] is list.size(), so it always equals the actor's position in the
		// list; the sheet index into SHEETS sits at 6, with -1 for none, then x at 8 and y at 9.
		short[] a = put(new short[49], 0, cls, list.size(), flags, 0, 0, 0, sheet, 0, x, y);
		// attrs[15] holds the direction, and attrs[16] is 1 when the direction is nonzero.
		put(a, 15, dir, dir == 0 ? 0 : 1);
		list.add(a);
		return a;
	}

	static short[] put(short[] a, int at, int... v) {
		// Values are cut to 16 bits; writing past the array's end throws.
		for (int i = 0; i < v.length; i++) a[at + i] = (short) v[i];
		return a;
	}

	static short[] enemy(List<short[]> list, int cls, int x, int y, int level) {
		boolean gunner = cls == GUNNER;
		// Flags 536, and the sheet is the SHEETS index: 4 for gunners, 5 for chasers, 3 for
		// brawlers.
		short[] a = actor(list, cls, 536, cls == GUNNER ? 4 : cls == CHASER ? 5 : 3, x, y, 0);
		// The 28 values fill attrs[21] to attrs[48], the array's end. attrs[23] starts at -1, and
		// attrs[25] and attrs[26] grow with the level: 180 and 35 on level 3. Gunners differ in
		// attrs[24], attrs[39], attrs[45] and attrs[46].
		return put(a, 21, 21, 25, -1, gunner ? 2 : -1, 120 + 20 * level, 20 + 5 * level, 10, 60,
				320, 140, 0, 0, 70, 24, 160, 24, 400, 160, gunner ? 360 : 0, 20,
				30, 8, 15, 0, gunner ? 20 : 60, gunner ? 25 : 0, 30, 0);
	}

	/** Trigger commands (Game.runTrigger): 1 walk id x y dir, 2 wait for walks, 3 script id n, 4 wait for scripts, 5 lock id, 6 wave id, 7 record n, 8 hurt the hero, 9 freeze id, 10 event id n. */
	static byte[] levelBin(int l) throws IOException {
		// w is the width in pixels and zx its middle. ax is the left edge of a 480 px arena,
		// clamped into the level. Level 0: w 960, zx 480, ax = min(480, 304) = 304.
		int w = cols(l) * TILE, zx = w / 2, ax = Math.max(0, Math.min(w - 480, zx + 64 - 240));
		List<short[]> list = new ArrayList<>();
		// Actor ids are list positions, as noted on the right. Triggers and attrs[14] refer to
		// them, so inserting an actor shifts every later id.
		actor(list, HERO, 24, 2, 60, 240, 1)[21] = 600;                                   // 0
		list.get(0)[22] = 20;
		put(actor(list, CONTROL, 8, -1, 0, 0, 0), 19, -1, 0, 0, 0, -1, 0, -1, 0, 5, 9, -1, 0, -1, 0, -1, 0); // 1: all enemies down wins, 9 minutes lose
		put(actor(list, ZONE, 8, -1, zx, 240, 0), 10, zx, 160, zx + 24, 320);             // 2: walk in, then lock 3
		actor(list, ZONE, 8, -1, 0, 0, 0);                                               // 3: starts the wave and the dance
		put(actor(list, WAVE, 0, -1, zx + 64, 240, 0), 10, ax, 168, ax + 480, 310);       // 4
		// Fills attrs[16] to attrs[21]: l & 1, which alternates by level, four zeros, then 1.
		put(list.get(4), 16, l & 1, 0, 0, 0, 0, 1);
		// Putting at 14 sets attrs[14] to 4, the WaveSpawner, and clears attrs[15] to attrs[17].
		put(enemy(list, BRAWLER, ax + 440, 200, l), 14, 4, 0, 0, 0);                     // 5: comes with the wave
		list.get(5)[2] = 512;
		put(enemy(list, GUNNER, ax + 40, 290, l), 14, 4, 0, 0, 3, 3);                    // 6: three seconds later
		list.get(6)[2] = 512;
		enemy(list, BRAWLER, 520, 190, l)[23] = 0;                                       // 7: on path 0
		enemy(list, BRAWLER, 420, 250, l);                                               // 8
		enemy(list, GUNNER, 720, 280, l);                                                // 9
		put(actor(list, TRAP, 24, 6, 600, 250, 0), 21, 80, 30, 10, 0, 0, 30);              // 10
		put(actor(list, CRATE_C, 24, 7, 230, 220, 0), 21, 21, 100, 1);                    // 11
		actor(list, WALKER, 24, 8, ally(l)[0], ally(l)[1], 1);                           // 12
		actor(list, SIGN, 24, -1, 150, 180, 0);                                          // 13
		actor(list, LAMP_C, 24, 9, 100, 172, 0);                                         // 14
		put(actor(list, HEAL, 24, 10, 140, 262, 0), 21, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 2, 150);     // 15
		put(actor(list, ENERGY, 24, 11, 180, 292, 0), 21, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 6, 300);  // 16
		put(actor(list, GOLD, 24, 12, 262, 182, 0), 21, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 4, 500);    // 17
		put(actor(list, LIFE, 24, 13, 340, 262, 0), 21, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 1);      // 18
		put(actor(list, GUN_C, 24, 15, 380, 292, 0), 21, 1, -1, 1, 5, 1, 1, 0, 0, 0, 0, 0, 4, 0, 0);      // 19
		put(actor(list, GRENADE, 24, 16, 470, 182, 0), 21, 1, -1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1);    // 20
		put(actor(list, BIGHEAL, 0, 14, 8, 200, 0), 21, 0, 10, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 2, 300);    // 21: copied as drops
		// l / 2 chasers: none on levels 0 and 1, one on levels 2 and 3, two on levels 4 and 5.
		for (int i = 0; i < l / 2; i++) {
			enemy(list, CHASER, 800 + 60 * i, 200 + 30 * i, l);                          // 22+: more on later levels
		}
		int[][] blocked = obstacles(l);
		for (short[] a : list) {
			for (int[] o : blocked) {
				// Only actors with a sheet are checked. Pixels become cells by integer division by
				// 32, so an actor at (300, 200) would be in column 9, row 6, the first obstacle,
				// and would stop the run.
				if (a[6] >= 0 && a[8] / TILE == o[0] && a[9] / TILE == o[1]) {
					throw new IllegalStateException("level " + l + ": actor " + a[1] + " starts on an obstacle");
				}
			}
		}
		Out out = new Out();
		// Both the map id and the script group are the level number, matching the per-level map
		// and script group written above.
		out.write(new byte[] {(byte) l, (byte) l});
		// Walk bounds: 8 px in from both ends, with y from 168 to 310.
		for (int v : new int[] {8, 168, w - 8, 310}) out.writeShort(v);
		short[] right = new short[50], left = new short[50];
		// Fifty shorts make 25 x,y steps: first (0, 0), then (2, 0) for the right row or (-2, 0)
		// for the left.
		for (int i = 2; i < 50; i += 2) {
			right[i] = 2;
			left[i] = -2;
		}
		out.writeByte(2);
		for (short[] row : List.of(right, left)) {
			out.writeByte(row.length);
			for (short v : row) out.writeShort(v);
		}
		out.write(new byte[] {1, 2, 0, 0, 0, 2, 0, 1, 0, 1, 0, 2, 0, 1});  // path 0: row 0 twice, row 1 twice, walking
		out.writeByte(list.size());
		for (short[] a : list) {
			int n = a.length;
			while (n > 1 && a[n - 1] == 0) n--;
			out.writeByte(n);
			for (int i = 0; i < n; i++) out.writeShort(a[i]);
		}
		// Each row is an actor id followed by commands. Zone 2 runs 10 12 1, then a walk of actor
		// 0 to (zx + 64, 240) facing 1, then 2, then 5 3. Zone 3 runs 6 4, 3 12 0, 7 l+1, and 9
		// 14.
		int[][] triggers = {{2, 10, 12, 1, 1, 0, zx + 64, 240, 1, 2, 5, 3}, {3, 6, 4, 3, 12, 0, 7, l + 1, 9, 14}};
		out.writeByte(triggers.length);
		for (int[] t : triggers) {
			out.writeShort(t[0]);
			// The count leaves out the actor id: 11 shorts for the first row, 9 for the second.
			out.writeByte(t.length - 1);
			for (int i = 1; i < t.length; i++) out.writeShort(t[i]);
		}
		return out.bytes();
	}

	/** Digit strips for floating numbers (Game.positiveSprite, negativeSprite): 0-9, + and -, seven segments each. */
	static void digits(String name, int w, int h, int color) {
		// Bit s of seg[d] selects rectangle r[s] for glyph d, which is drawn starting at x = d *
		// w.
		int[] seg = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f, 0x140, 0x40};
		// Twelve glyphs side by side: a_plus is 144 by 15 and a_minus 96 by 10.
		BufferedImage img = new BufferedImage(w * 12, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		int x1 = w - 3, ym = h / 2 - 1, y2 = h - 2;
		int[][] r = {{1, 0, x1, 2}, {x1, 1, 2, ym}, {x1, ym + 1, 2, ym}, {1, y2, x1, 2}, {0, ym + 1, 2, ym}, {0, 1, 2, ym}, {1, ym, x1, 2}, {0, 0, 0, 0}, {w / 2 - 1, 2, 2, h - 4}};
		for (int d = 0; d < 12; d++) {
			for (int s = 0; s < 9; s++) if ((seg[d] >> s & 1) != 0) g.fillRect(d * w + r[s][0], r[s][1], r[s][2], r[s][3]);
		}
		g.dispose();
		images.put(name, img);
	}

	public static void main(String[] args) throws Exception {
		// Set before any image work, so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("res.bin", resBin());
		files.put("map.bin", mapBin());
		files.put("tables.bin", tablesBin());
		for (int l = 0; l < LEVELS; l++) files.put("level" + l + ".bin", levelBin(l));
		// The digit images are added after the sheets and tiles, so their PNGs are written last.
		digits("a_plus", 12, 15, 0x60ff60);
		digits("a_minus", 8, 10, 0xff4040);
		// Files are written in insertion order, replacing any earlier file of the same name.
		for (Map.Entry<String, byte[]> e : files.entrySet()) Files.write(OUT.resolve(e.getKey()), e.getValue());
		for (Map.Entry<String, BufferedImage> e : images.entrySet()) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(e.getValue(), "png", png);
			Files.write(OUT.resolve(e.getKey() + ".png"), png.toByteArray());
		}
		System.out.println("wrote " + files.size() + " data files and " + images.size() + " images to " + OUT);
	}
}

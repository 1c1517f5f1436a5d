/*
 * Fills in missing colour samples of an interleaved float image in place, for one band of rows,
 * working tile by tile on a 6x6 pixel grid anchored at the band's first row. demosaic runs three
 * passes in a fixed order. The first estimates channel 1 at four sites per tile, guided by channel
 * 0. The second estimates channel 2 at eight sites, guided by channel 1. The third estimates
 * channel 1 at sixteen more sites along the axis where channel 0 varies least. Every estimate uses
 * one ratio-corrected, range-bounded average of two neighbours, and all state is read from and
 * written to the shared image object.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker whose result is the side effect on image.floatData, not the returned value. Progress
 * is reported only twice: 1 when the work starts and 100 when all three passes finish without
 * cancellation.
 */
class DemosaicWorker5 extends SwingWorker {
	/**
	 * First tile row the loops visit. It is never below 6 after construction, so every tile starts
	 * at least six rows from the top edge.
	 */
	private int startRow;
	/**
	 * Exclusive bound on the rows where tiles may start, never above image.height - 6. Which rows
	 * a tile actually reads and writes depends on the image's site offsets, not on this bound
	 * alone.
	 */
	private int endRow;
	/**
	 * Source of floatData, height, rowStride, channels and the per-site offsets offset1 to
	 * offset28. It also receives every write; no copy of the pixel data is made.
	 */
	final DemosaicAdaptiveXTransWorker image;
	/**
	 * Stores the requested band and narrows it to keep a six-row margin at the top and bottom.
	 * image must be non-null, because its height is read here. Example: height 100 with startRow 0
	 * and endRow 100 becomes rows 6 to 94, so tiles start at 6, 12, ..., 90. If the clamped endRow
	 * is not above startRow, demosaic's loops do nothing.
	 */
	DemosaicWorker5(DemosaicAdaptiveXTransWorker image,int startRow, int endRow) {
		this.image=image;
		this.startRow = startRow;
		// Raising a low start also changes the tile phase. A request starting at row 2 would
		// anchor tiles at 2, 8, 14, but after clamping they sit at 6, 12, 18.
		if (this.startRow < 6) {
			this.startRow = 6;
		}
		this.endRow = endRow;
		// This only lowers endRow. A requested bound already inside the margin is kept unchanged,
		// so the worker never starts tiles past the caller's limit.
		if (this.endRow > image.height - 6) {
			this.endRow = image.height - 6;
		}
	}
	/**
	 * Runs the three passes in order and returns null in every case. Writes go straight into
	 * floatData and are never rolled back, so an early return on cancellation leaves whatever tile
	 * rows and passes were already finished. Order matters: pass 2 uses channel 1 as its guide,
	 * which pass 1 fills at four sites per tile, and each pass covers the whole band before the
	 * next one starts.
	 */
	protected Void demosaic() {
		// rofs5 is the float offset of the current tile row, ix the tile's base index, and the ixg
		// names are the site indices derived from ix.
		int i, j, rofs5, ix;
		int ixg11, ixg12, ixg13, ixg14, ixg15, ixg16, ixg17, ixg18, ixg19, ixg20;
		int ixg21, ixg22, ixg23, ixg24, ixg25, ixg26, ixg27, ixg28, ixg29, ixg30;
		int ixg31, ixg32, ixg33, ixg34, ixg35, ixg36, ixg37, ixg38;
		// Scratch values shared by every site estimate. r1 and r2 are the two known samples of the
		// target channel, and g1 and g3 are the guide channel at those same pixels. g2 is the
		// guide at the site. e0, e1 and delta hold the larger, smaller and spread of r1 and r2.
		double r1, r2, g1, g2, g3, ur1, ur2, dr1, dr2, e0, e1, delta, rm;
		// hGrad and vGrad are the channel 0 gradients used in pass 3. rmhorz and rmvert hold the
		// two bounded estimates that are averaged when those gradients tie.
		double hGrad, vGrad, rmhorz, rmvert;

		// A cancellation before any work returns without touching the progress property or
		// floatData.
		if (isCancelled()) {
			return null;
		}

		// Progress 1 marks the start. Listeners see no intermediate values across the three
		// passes, because the next value set is 100.
		setProgress(1);
		// first pass: channel 1 at four sites of each 6x6 tile, estimated from the two
		// neighbours along one axis and corrected by the channel 0 ratio
		for (i = startRow; i < endRow; i = i + 6) {
			// Float index of the first element of row i. rowStride counts floats per row, all
			// channels included.
			rofs5 = image.rowStride * i;
			// Steps one tile width, 6 pixels times channels floats, and skips six pixels at each
			// side, so columns follow the same 6-pixel grid as rows. Example: with 3 channels and
			// rowStride 300 (100 pixels), j runs 18, 36, ..., 270, which are pixel columns 6 to
			// 90.
			for (j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j = j + 6 * image.channels) {
				// Channel 0 float of the tile's anchor pixel, at row i and column j / channels.
				// Every site index below is measured from it.
				ix = j + rofs5;
				// The four pass 1 sites. Each ixg index points at channel 0 of its pixel, so
				// adding 1 or 2 selects channel 1 or channel 2 of that same pixel.
				ixg15 = ix + image.offset5;
				ixg16 = ix + image.offset6;
				ixg25 = ix + image.offset15;
				ixg26 = ix + image.offset16;

				// Site ixg15 is estimated vertically. r1 and r2 are channel 1 one row above and
				// one row below, and g1, g2, g3 are channel 0 of the row above, the site and the
				// row below.
				r1 = image.floatData[ixg15 - image.rowStride + 1];
				r2 = image.floatData[ixg15 + image.rowStride + 1];
				g1 = image.floatData[ixg15 - image.rowStride];
				g2 = image.floatData[ixg15];
				g3 = image.floatData[ixg15 + image.rowStride];
				// The 0.00025 keeps ur1 nonzero when g1 and g3 are both 0, so the division below
				// stays defined. ur2 gets the same term so both sums are shifted alike. Example:
				// g1 = g3 = 0 gives ur1 = 0.00025.
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				// Each neighbour is moved by the guide difference between the site and that
				// neighbour, scaled by ur2 / ur1, the ratio of the target sum to the guide sum.
				// Example: r1 = 0.2, r2 = 0.4, g1 = g3 = 0.5, g2 = 0.6 gives ur1 = 1.00025 and ur2
				// = 0.60025. The step is then 0.1 * 0.60025 / 1.00025 ≈ 0.06, so dr1 ≈ 0.26 and
				// dr2 ≈ 0.46.
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				// e0 ends as the larger of r1 and r2 and e1 as the smaller. When they are equal,
				// e0 = r1, e1 = r2 and delta is 0, so the clamp below forces the estimate to that
				// shared value whatever the guide says.
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				// delta is never negative, because e0 is at least e1.
				delta = e0 - e1;
				// The average equals the mean of r1 and r2 plus (2 * g2 - g1 - g3) / 2 times ur2 /
				// ur1. With the numbers above, rm ≈ 0.36, which lies between 0.2 and 0.4 and is
				// kept.
				rm = 0.5 * (dr1 + dr2);
				// The bounds e1 + 1.0 * delta and e1 + 0.0 * delta reduce to e0 and e1, so rm is
				// clamped to the range spanned by r1 and r2. With g2 = 1.0 in the example the step
				// grows to about 0.30, so rm ≈ 0.60 and is cut to 0.4. The clamp also bounds the
				// very large steps that a tiny ur1 can produce.
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				// Only channel 1 of the site is written. This class never modifies channel 0, so
				// every later gradient and guide read of channel 0 sees the data the worker
				// started with.
				image.floatData[ixg15 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg16 is estimated horizontally, from channel 1 one pixel to the left and
				// right, guided by channel 0 at those pixels and at the site. It uses the same
				// ratio step and the same bounds as ixg15.
				r1 = image.floatData[ixg16 - image.channels + 1];
				r2 = image.floatData[ixg16 + image.channels + 1];
				g1 = image.floatData[ixg16 - image.channels];
				g2 = image.floatData[ixg16];
				g3 = image.floatData[ixg16 + image.channels];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg16 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg25 takes its neighbours one pixel left and right, like ixg16, and writes
				// channel 1 only.
				r1 = image.floatData[ixg25 - image.channels + 1];
				r2 = image.floatData[ixg25 + image.channels + 1];
				g1 = image.floatData[ixg25 - image.channels];
				g2 = image.floatData[ixg25];
				g3 = image.floatData[ixg25 + image.channels];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg25 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg26 takes its neighbours one row above and below, like ixg15, and is the
				// last of the four pass 1 sites in this tile.
				r1 = image.floatData[ixg26 - image.rowStride + 1];
				r2 = image.floatData[ixg26 + image.rowStride + 1];
				g1 = image.floatData[ixg26 - image.rowStride];
				g2 = image.floatData[ixg26];
				g3 = image.floatData[ixg26 + image.rowStride];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg26 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
			}
			// Cancellation is checked once per tile row, after every tile in that row is done. A
			// cancelled pass therefore stops on a tile row boundary and never leaves a tile row
			// half filled.
			if (isCancelled()) {
				return null;
			}
		}
		// second pass: channel 2 at eight sites, guided by channel 1
		for (i = startRow; i < endRow; i = i + 6) {
			// Pass 2 walks the same tile grid again from startRow. Pass 1 has already covered
			// every tile row of the band by this point.
			rofs5 = image.rowStride * i;
			// Same column range and step as pass 1, so both passes visit exactly the same tiles.
			for (j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j = j + 6 * image.channels) {
				ix = j + rofs5;
				// The eight pass 2 sites. All reads and writes shift up one channel: channel 1 is
				// now the guide and channel 2 the target.
				ixg31 = ix + image.offset21;
				ixg32 = ix + image.offset22;
				ixg33 = ix + image.offset23;
				ixg34 = ix + image.offset24;
				ixg35 = ix + image.offset25;
				ixg36 = ix + image.offset26;
				ixg37 = ix + image.offset27;
				ixg38 = ix + image.offset28;

				// Site ixg33 is horizontal: channel 2 one pixel left and right, guided by channel
				// 1 at those pixels and at the site. Sites are filled in the order ixg33, ixg32,
				// ixg35, ixg38, ixg31, ixg34, ixg36, ixg37. This pass writes only channel 2, so
				// its channel 1 guide values do not change while it runs.
				r1 = image.floatData[ixg33 - image.channels + 2];
				r2 = image.floatData[ixg33 + image.channels + 2];
				g1 = image.floatData[ixg33 - image.channels + 1];
				g2 = image.floatData[ixg33 + 1];
				g3 = image.floatData[ixg33 + image.channels + 1];
				// The guide here is channel 1, so ur1 sums channel 1 values and ur2 sums channel 2
				// values. The correction therefore follows the channel 1 structure around the
				// site.
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				// Only channel 2 is written, clamped between the two channel 2 neighbours and then
				// passed through clampToFloat.
				image.floatData[ixg33 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg32 is also horizontal, one pixel left and right, with the same bounded
				// estimate as ixg33.
				r1 = image.floatData[ixg32 - image.channels + 2];
				r2 = image.floatData[ixg32 + image.channels + 2];
				g1 = image.floatData[ixg32 - image.channels + 1];
				g2 = image.floatData[ixg32 + 1];
				g3 = image.floatData[ixg32 + image.channels + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg32 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg35 is vertical: channel 2 one row above and below, with channel 1 of
				// those rows and of the site as the guide.
				r1 = image.floatData[ixg35 - image.rowStride + 2];
				r2 = image.floatData[ixg35 + image.rowStride + 2];
				g1 = image.floatData[ixg35 - image.rowStride + 1];
				g2 = image.floatData[ixg35 + 1];
				g3 = image.floatData[ixg35 + image.rowStride + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg35 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg38 is vertical, one row above and one row below.
				r1 = image.floatData[ixg38 - image.rowStride + 2];
				r2 = image.floatData[ixg38 + image.rowStride + 2];
				g1 = image.floatData[ixg38 - image.rowStride + 1];
				g2 = image.floatData[ixg38 + 1];
				g3 = image.floatData[ixg38 + image.rowStride + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg38 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg31 is vertical, one row above and one row below.
				r1 = image.floatData[ixg31 - image.rowStride + 2];
				r2 = image.floatData[ixg31 + image.rowStride + 2];
				g1 = image.floatData[ixg31 - image.rowStride + 1];
				g2 = image.floatData[ixg31 + 1];
				g3 = image.floatData[ixg31 + image.rowStride + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg31 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg34 is vertical, one row above and one row below.
				r1 = image.floatData[ixg34 - image.rowStride + 2];
				r2 = image.floatData[ixg34 + image.rowStride + 2];
				g1 = image.floatData[ixg34 - image.rowStride + 1];
				g2 = image.floatData[ixg34 + 1];
				g3 = image.floatData[ixg34 + image.rowStride + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg34 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg36 returns to the horizontal form, one pixel left and right.
				r1 = image.floatData[ixg36 - image.channels + 2];
				r2 = image.floatData[ixg36 + image.channels + 2];
				g1 = image.floatData[ixg36 - image.channels + 1];
				g2 = image.floatData[ixg36 + 1];
				g3 = image.floatData[ixg36 + image.channels + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg36 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);

				// Site ixg37 is horizontal and is the last of the eight pass 2 sites in this tile.
				r1 = image.floatData[ixg37 - image.channels + 2];
				r2 = image.floatData[ixg37 + image.channels + 2];
				g1 = image.floatData[ixg37 - image.channels + 1];
				g2 = image.floatData[ixg37 + 1];
				g3 = image.floatData[ixg37 + image.channels + 1];
				ur1 = g1 + g3 + 0.00025;
				ur2 = r1 + r2 + 0.00025;
				dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
				dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
				e0 = r1;
				e1 = r2;
				if (r2 > e0) {
					e0 = r2;
					e1 = r1;
				}
				delta = e0 - e1;
				rm = 0.5 * (dr1 + dr2);
				if (rm > e1 + 1.0 * delta) {
					rm = e1 + 1.0 * delta;
				} else if (rm < e1 + 0.0 * delta) {
					rm = e1 + 0.0 * delta;
				}
				image.floatData[ixg37 + 2] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
			}

			// Same per-row cancellation point as pass 1. A stop here leaves channel 2 written only
			// for the tile rows already visited, and leaves pass 3 entirely undone.
			if (isCancelled()) {
				return null;
			}
		}

		// third pass: channel 1 at sixteen sites, interpolated along the axis with the
		// smaller gradient; on a tie both axes are averaged
		for (i = startRow; i < endRow; i = i + 6) {
			// Pass 3 returns to channel 1 as the target and channel 0 as the guide. Its neighbour
			// reads of channel 1 can include values that pass 1 wrote.
			rofs5 = image.rowStride * i;
			for (j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j = j + 6 * image.channels) {
				ix = j + rofs5;
				ixg31 = ix + image.offset21;
				ixg32 = ix + image.offset22;
				ixg33 = ix + image.offset23;
				ixg34 = ix + image.offset24;
				ixg35 = ix + image.offset25;
				ixg36 = ix + image.offset26;
				ixg37 = ix + image.offset27;
				ixg38 = ix + image.offset28;
				// The sites handled below are ixg11 to ixg14, ixg17 to ixg24 and ixg27 to ixg30,
				// sixteen in all. The four sites filled in pass 1 are not written again.
				ixg11 = ix + image.offset1;
				ixg12 = ix + image.offset2;
				ixg13 = ix + image.offset3;
				ixg14 = ix + image.offset4;
				ixg15 = ix + image.offset5;
				ixg16 = ix + image.offset6;
				ixg17 = ix + image.offset7;
				ixg18 = ix + image.offset8;
				ixg19 = ix + image.offset9;
				ixg20 = ix + image.offset10;
				ixg21 = ix + image.offset11;
				ixg22 = ix + image.offset12;
				ixg23 = ix + image.offset13;
				ixg24 = ix + image.offset14;
				ixg25 = ix + image.offset15;
				ixg26 = ix + image.offset16;
				ixg27 = ix + image.offset17;
				ixg28 = ix + image.offset18;
				ixg29 = ix + image.offset19;
				ixg30 = ix + image.offset20;

				// hGrad adds the first difference of channel 0 between the pixels one step left
				// and right, and the second difference using the pixels two steps away. Example:
				// left 0.3, right 0.5, site 0.4, two left 0.2, two right 0.6 gives 0.2 + |0.8 -
				// 0.8| = 0.2.
				hGrad = Math.abs(image.floatData[ixg18 - image.channels] - image.floatData[ixg18 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg18] - image.floatData[ixg18 - 2 * image.channels] - image.floatData[ixg18 + 2 * image.channels]);
				// vGrad is the same measure along the column. If every vertical sample is 0.4 it
				// is 0, so hGrad > vGrad and the site is interpolated vertically, along the axis
				// where channel 0 changes least.
				vGrad = Math.abs(image.floatData[ixg18 - image.rowStride] - image.floatData[ixg18 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg18] - image.floatData[ixg18 - 2 * image.rowStride] - image.floatData[ixg18 + 2 * image.rowStride]);
				// The comparison is exact. In a flat region both gradients are 0, so the final
				// branch runs and averages both axes.
				if (hGrad > vGrad) {
					// The vertical estimate for ixg18 takes channel 1 one row above and two rows
					// below. dr1 and dr2 are still averaged with equal weight, even though one
					// neighbour is twice as far from the site as the other.
					r1 = image.floatData[ixg18 - image.rowStride + 1];
					r2 = image.floatData[ixg18 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg18 - image.rowStride];
					g2 = image.floatData[ixg18];
					g3 = image.floatData[ixg18 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					// Stored the same way as in passes 1 and 2: bounded by r1 and r2, then passed
					// through clampToFloat.
					image.floatData[ixg18 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg18 - image.channels + 1];
					r2 = image.floatData[ixg18 + 2 * image.channels + 1];
					g1 = image.floatData[ixg18 - image.channels];
					g2 = image.floatData[ixg18];
					g3 = image.floatData[ixg18 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg18 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// On a tie, the horizontal estimate is bounded by its own neighbours first and
					// kept in rmhorz. This is needed because r1, r2 and the other scratch values
					// are overwritten by the vertical estimate that follows.
					r1 = image.floatData[ixg18 - image.channels + 1];
					r2 = image.floatData[ixg18 + 2 * image.channels + 1];
					g1 = image.floatData[ixg18 - image.channels];
					g2 = image.floatData[ixg18];
					g3 = image.floatData[ixg18 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					// Held in rmhorz rather than rm, so that the vertical result computed next
					// does not replace it.
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					// The vertical estimate repeats the reads of the hGrad > vGrad branch, one row
					// above and two below, and is kept in rmvert.
					r1 = image.floatData[ixg18 - image.rowStride + 1];
					r2 = image.floatData[ixg18 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg18 - image.rowStride];
					g2 = image.floatData[ixg18];
					g3 = image.floatData[ixg18 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					// The mean of two bounded estimates lies between the lowest and highest of the
					// four neighbours used. Example: rmhorz 0.3 and rmvert 0.5 store 0.4.
					image.floatData[ixg18 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg30 uses the same layout as ixg18: one step before and two after on each axis.
				// The gradients themselves are always symmetric, using one and two steps either
				// side, whatever the neighbour layout.
				hGrad = Math.abs(image.floatData[ixg30 - image.channels] - image.floatData[ixg30 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg30] - image.floatData[ixg30 - 2 * image.channels] - image.floatData[ixg30 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg30 - image.rowStride] - image.floatData[ixg30 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg30] - image.floatData[ixg30 - 2 * image.rowStride] - image.floatData[ixg30 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					// Vertical for ixg30: r1 and g1 one row above, r2 and g3 two rows below.
					r1 = image.floatData[ixg30 - image.rowStride + 1];
					r2 = image.floatData[ixg30 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg30 - image.rowStride];
					g2 = image.floatData[ixg30];
					g3 = image.floatData[ixg30 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg30 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					// Horizontal for ixg30: r1 and g1 one pixel left, r2 and g3 two pixels right.
					r1 = image.floatData[ixg30 - image.channels + 1];
					r2 = image.floatData[ixg30 + 2 * image.channels + 1];
					g1 = image.floatData[ixg30 - image.channels];
					g2 = image.floatData[ixg30];
					g3 = image.floatData[ixg30 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg30 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg30: both axes use one step before and two after, and the two
					// bounded results are averaged.
					r1 = image.floatData[ixg30 - image.channels + 1];
					r2 = image.floatData[ixg30 + 2 * image.channels + 1];
					g1 = image.floatData[ixg30 - image.channels];
					g2 = image.floatData[ixg30];
					g3 = image.floatData[ixg30 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg30 - image.rowStride + 1];
					r2 = image.floatData[ixg30 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg30 - image.rowStride];
					g2 = image.floatData[ixg30];
					g3 = image.floatData[ixg30 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg30 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg28 also takes one step before and two after on both axes.
				hGrad = Math.abs(image.floatData[ixg28 - image.channels] - image.floatData[ixg28 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg28] - image.floatData[ixg28 - 2 * image.channels] - image.floatData[ixg28 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg28 - image.rowStride] - image.floatData[ixg28 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg28] - image.floatData[ixg28 - 2 * image.rowStride] - image.floatData[ixg28 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg28 - image.rowStride + 1];
					r2 = image.floatData[ixg28 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg28 - image.rowStride];
					g2 = image.floatData[ixg28];
					g3 = image.floatData[ixg28 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg28 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg28 - image.channels + 1];
					r2 = image.floatData[ixg28 + 2 * image.channels + 1];
					g1 = image.floatData[ixg28 - image.channels];
					g2 = image.floatData[ixg28];
					g3 = image.floatData[ixg28 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg28 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg28 combines the left-one/right-two estimate with the
					// up-one/down-two estimate.
					r1 = image.floatData[ixg28 - image.channels + 1];
					r2 = image.floatData[ixg28 + 2 * image.channels + 1];
					g1 = image.floatData[ixg28 - image.channels];
					g2 = image.floatData[ixg28];
					g3 = image.floatData[ixg28 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg28 - image.rowStride + 1];
					r2 = image.floatData[ixg28 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg28 - image.rowStride];
					g2 = image.floatData[ixg28];
					g3 = image.floatData[ixg28 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg28 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg20 shares that layout, with one step before and two after on each axis.
				hGrad = Math.abs(image.floatData[ixg20 - image.channels] - image.floatData[ixg20 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg20] - image.floatData[ixg20 - 2 * image.channels] - image.floatData[ixg20 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg20 - image.rowStride] - image.floatData[ixg20 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg20] - image.floatData[ixg20 - 2 * image.rowStride] - image.floatData[ixg20 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg20 - image.rowStride + 1];
					r2 = image.floatData[ixg20 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg20 - image.rowStride];
					g2 = image.floatData[ixg20];
					g3 = image.floatData[ixg20 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg20 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg20 - image.channels + 1];
					r2 = image.floatData[ixg20 + 2 * image.channels + 1];
					g1 = image.floatData[ixg20 - image.channels];
					g2 = image.floatData[ixg20];
					g3 = image.floatData[ixg20 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg20 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg20 averages the same two estimates as the single-axis branches
					// above produce.
					r1 = image.floatData[ixg20 - image.channels + 1];
					r2 = image.floatData[ixg20 + 2 * image.channels + 1];
					g1 = image.floatData[ixg20 - image.channels];
					g2 = image.floatData[ixg20];
					g3 = image.floatData[ixg20 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg20 - image.rowStride + 1];
					r2 = image.floatData[ixg20 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg20 - image.rowStride];
					g2 = image.floatData[ixg20];
					g3 = image.floatData[ixg20 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg20 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg22 differs vertically: it uses two rows above and one row below, while
				// horizontally it still takes one pixel left and two right.
				hGrad = Math.abs(image.floatData[ixg22 - image.channels] - image.floatData[ixg22 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg22] - image.floatData[ixg22 - 2 * image.channels] - image.floatData[ixg22 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg22 - image.rowStride] - image.floatData[ixg22 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg22] - image.floatData[ixg22 - 2 * image.rowStride] - image.floatData[ixg22 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					// Vertical for ixg22: r1 and g1 come from two rows above, r2 and g3 from one
					// row below. The clamp bounds still come only from these two channel 1
					// samples.
					r1 = image.floatData[ixg22 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg22 + image.rowStride + 1];
					g1 = image.floatData[ixg22 - 2 * image.rowStride];
					g2 = image.floatData[ixg22];
					g3 = image.floatData[ixg22 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg22 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					// Horizontal for ixg22: one pixel left and two pixels right, as for ixg18.
					r1 = image.floatData[ixg22 - image.channels + 1];
					r2 = image.floatData[ixg22 + 2 * image.channels + 1];
					g1 = image.floatData[ixg22 - image.channels];
					g2 = image.floatData[ixg22];
					g3 = image.floatData[ixg22 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg22 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg22 averages the left-one/right-two estimate with the
					// up-two/down-one estimate.
					r1 = image.floatData[ixg22 - image.channels + 1];
					r2 = image.floatData[ixg22 + 2 * image.channels + 1];
					g1 = image.floatData[ixg22 - image.channels];
					g2 = image.floatData[ixg22];
					g3 = image.floatData[ixg22 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg22 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg22 + image.rowStride + 1];
					g1 = image.floatData[ixg22 - 2 * image.rowStride];
					g2 = image.floatData[ixg22];
					g3 = image.floatData[ixg22 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg22 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg12 has the same layout as ixg22: two rows above and one below, one pixel left
				// and two right.
				hGrad = Math.abs(image.floatData[ixg12 - image.channels] - image.floatData[ixg12 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg12] - image.floatData[ixg12 - 2 * image.channels] - image.floatData[ixg12 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg12 - image.rowStride] - image.floatData[ixg12 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg12] - image.floatData[ixg12 - 2 * image.rowStride] - image.floatData[ixg12 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg12 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg12 + image.rowStride + 1];
					g1 = image.floatData[ixg12 - 2 * image.rowStride];
					g2 = image.floatData[ixg12];
					g3 = image.floatData[ixg12 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg12 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg12 - image.channels + 1];
					r2 = image.floatData[ixg12 + 2 * image.channels + 1];
					g1 = image.floatData[ixg12 - image.channels];
					g2 = image.floatData[ixg12];
					g3 = image.floatData[ixg12 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg12 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg12 uses the horizontal estimate first and the up-two/down-one
					// estimate second.
					r1 = image.floatData[ixg12 - image.channels + 1];
					r2 = image.floatData[ixg12 + 2 * image.channels + 1];
					g1 = image.floatData[ixg12 - image.channels];
					g2 = image.floatData[ixg12];
					g3 = image.floatData[ixg12 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg12 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg12 + image.rowStride + 1];
					g1 = image.floatData[ixg12 - 2 * image.rowStride];
					g2 = image.floatData[ixg12];
					g3 = image.floatData[ixg12 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg12 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg14 has the same layout as ixg22 and ixg12.
				hGrad = Math.abs(image.floatData[ixg14 - image.channels] - image.floatData[ixg14 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg14] - image.floatData[ixg14 - 2 * image.channels] - image.floatData[ixg14 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg14 - image.rowStride] - image.floatData[ixg14 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg14] - image.floatData[ixg14 - 2 * image.rowStride] - image.floatData[ixg14 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg14 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg14 + image.rowStride + 1];
					g1 = image.floatData[ixg14 - 2 * image.rowStride];
					g2 = image.floatData[ixg14];
					g3 = image.floatData[ixg14 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg14 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg14 - image.channels + 1];
					r2 = image.floatData[ixg14 + 2 * image.channels + 1];
					g1 = image.floatData[ixg14 - image.channels];
					g2 = image.floatData[ixg14];
					g3 = image.floatData[ixg14 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg14 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg14 - image.channels + 1];
					r2 = image.floatData[ixg14 + 2 * image.channels + 1];
					g1 = image.floatData[ixg14 - image.channels];
					g2 = image.floatData[ixg14];
					g3 = image.floatData[ixg14 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg14 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg14 + image.rowStride + 1];
					g1 = image.floatData[ixg14 - 2 * image.rowStride];
					g2 = image.floatData[ixg14];
					g3 = image.floatData[ixg14 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg14 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg24 has the same layout as ixg22, ixg12 and ixg14.
				hGrad = Math.abs(image.floatData[ixg24 - image.channels] - image.floatData[ixg24 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg24] - image.floatData[ixg24 - 2 * image.channels] - image.floatData[ixg24 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg24 - image.rowStride] - image.floatData[ixg24 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg24] - image.floatData[ixg24 - 2 * image.rowStride] - image.floatData[ixg24 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg24 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg24 + image.rowStride + 1];
					g1 = image.floatData[ixg24 - 2 * image.rowStride];
					g2 = image.floatData[ixg24];
					g3 = image.floatData[ixg24 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg24 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg24 - image.channels + 1];
					r2 = image.floatData[ixg24 + 2 * image.channels + 1];
					g1 = image.floatData[ixg24 - image.channels];
					g2 = image.floatData[ixg24];
					g3 = image.floatData[ixg24 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg24 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg24 - image.channels + 1];
					r2 = image.floatData[ixg24 + 2 * image.channels + 1];
					g1 = image.floatData[ixg24 - image.channels];
					g2 = image.floatData[ixg24];
					g3 = image.floatData[ixg24 + 2 * image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg24 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg24 + image.rowStride + 1];
					g1 = image.floatData[ixg24 - 2 * image.rowStride];
					g2 = image.floatData[ixg24];
					g3 = image.floatData[ixg24 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg24 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg23 takes the far sample before the site on both axes: two rows above and one
				// below, and two pixels left and one right.
				hGrad = Math.abs(image.floatData[ixg23 - image.channels] - image.floatData[ixg23 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg23] - image.floatData[ixg23 - 2 * image.channels] - image.floatData[ixg23 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg23 - image.rowStride] - image.floatData[ixg23 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg23] - image.floatData[ixg23 - 2 * image.rowStride] - image.floatData[ixg23 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					// Vertical for ixg23: r1 and g1 two rows above, r2 and g3 one row below.
					r1 = image.floatData[ixg23 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg23 + image.rowStride + 1];
					g1 = image.floatData[ixg23 - 2 * image.rowStride];
					g2 = image.floatData[ixg23];
					g3 = image.floatData[ixg23 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg23 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					// Horizontal for ixg23: r1 and g1 two pixels left, r2 and g3 one pixel right.
					r1 = image.floatData[ixg23 - 2 * image.channels + 1];
					r2 = image.floatData[ixg23 + image.channels + 1];
					g1 = image.floatData[ixg23 - 2 * image.channels];
					g2 = image.floatData[ixg23];
					g3 = image.floatData[ixg23 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg23 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg23 averages the left-two/right-one estimate with the
					// up-two/down-one estimate.
					r1 = image.floatData[ixg23 - 2 * image.channels + 1];
					r2 = image.floatData[ixg23 + image.channels + 1];
					g1 = image.floatData[ixg23 - 2 * image.channels];
					g2 = image.floatData[ixg23];
					g3 = image.floatData[ixg23 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg23 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg23 + image.rowStride + 1];
					g1 = image.floatData[ixg23 - 2 * image.rowStride];
					g2 = image.floatData[ixg23];
					g3 = image.floatData[ixg23 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg23 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg13 shares ixg23's layout, with the far sample before the site on both axes.
				hGrad = Math.abs(image.floatData[ixg13 - image.channels] - image.floatData[ixg13 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg13] - image.floatData[ixg13 - 2 * image.channels] - image.floatData[ixg13 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg13 - image.rowStride] - image.floatData[ixg13 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg13] - image.floatData[ixg13 - 2 * image.rowStride] - image.floatData[ixg13 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg13 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg13 + image.rowStride + 1];
					g1 = image.floatData[ixg13 - 2 * image.rowStride];
					g2 = image.floatData[ixg13];
					g3 = image.floatData[ixg13 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg13 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg13 - 2 * image.channels + 1];
					r2 = image.floatData[ixg13 + image.channels + 1];
					g1 = image.floatData[ixg13 - 2 * image.channels];
					g2 = image.floatData[ixg13];
					g3 = image.floatData[ixg13 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg13 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg13 - 2 * image.channels + 1];
					r2 = image.floatData[ixg13 + image.channels + 1];
					g1 = image.floatData[ixg13 - 2 * image.channels];
					g2 = image.floatData[ixg13];
					g3 = image.floatData[ixg13 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg13 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg13 + image.rowStride + 1];
					g1 = image.floatData[ixg13 - 2 * image.rowStride];
					g2 = image.floatData[ixg13];
					g3 = image.floatData[ixg13 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg13 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg11 also shares ixg23's layout: two before and one after on each axis.
				hGrad = Math.abs(image.floatData[ixg11 - image.channels] - image.floatData[ixg11 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg11] - image.floatData[ixg11 - 2 * image.channels] - image.floatData[ixg11 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg11 - image.rowStride] - image.floatData[ixg11 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg11] - image.floatData[ixg11 - 2 * image.rowStride] - image.floatData[ixg11 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg11 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg11 + image.rowStride + 1];
					g1 = image.floatData[ixg11 - 2 * image.rowStride];
					g2 = image.floatData[ixg11];
					g3 = image.floatData[ixg11 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg11 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg11 - 2 * image.channels + 1];
					r2 = image.floatData[ixg11 + image.channels + 1];
					g1 = image.floatData[ixg11 - 2 * image.channels];
					g2 = image.floatData[ixg11];
					g3 = image.floatData[ixg11 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg11 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg11 - 2 * image.channels + 1];
					r2 = image.floatData[ixg11 + image.channels + 1];
					g1 = image.floatData[ixg11 - 2 * image.channels];
					g2 = image.floatData[ixg11];
					g3 = image.floatData[ixg11 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg11 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg11 + image.rowStride + 1];
					g1 = image.floatData[ixg11 - 2 * image.rowStride];
					g2 = image.floatData[ixg11];
					g3 = image.floatData[ixg11 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg11 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg21 is the last site with ixg23's layout.
				hGrad = Math.abs(image.floatData[ixg21 - image.channels] - image.floatData[ixg21 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg21] - image.floatData[ixg21 - 2 * image.channels] - image.floatData[ixg21 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg21 - image.rowStride] - image.floatData[ixg21 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg21] - image.floatData[ixg21 - 2 * image.rowStride] - image.floatData[ixg21 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg21 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg21 + image.rowStride + 1];
					g1 = image.floatData[ixg21 - 2 * image.rowStride];
					g2 = image.floatData[ixg21];
					g3 = image.floatData[ixg21 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg21 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg21 - 2 * image.channels + 1];
					r2 = image.floatData[ixg21 + image.channels + 1];
					g1 = image.floatData[ixg21 - 2 * image.channels];
					g2 = image.floatData[ixg21];
					g3 = image.floatData[ixg21 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg21 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg21 - 2 * image.channels + 1];
					r2 = image.floatData[ixg21 + image.channels + 1];
					g1 = image.floatData[ixg21 - 2 * image.channels];
					g2 = image.floatData[ixg21];
					g3 = image.floatData[ixg21 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg21 - 2 * image.rowStride + 1];
					r2 = image.floatData[ixg21 + image.rowStride + 1];
					g1 = image.floatData[ixg21 - 2 * image.rowStride];
					g2 = image.floatData[ixg21];
					g3 = image.floatData[ixg21 + image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg21 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg19 mixes the layouts: one row above and two below vertically, but two pixels
				// left and one right horizontally.
				hGrad = Math.abs(image.floatData[ixg19 - image.channels] - image.floatData[ixg19 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg19] - image.floatData[ixg19 - 2 * image.channels] - image.floatData[ixg19 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg19 - image.rowStride] - image.floatData[ixg19 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg19] - image.floatData[ixg19 - 2 * image.rowStride] - image.floatData[ixg19 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					// Vertical for ixg19: r1 and g1 one row above, r2 and g3 two rows below.
					r1 = image.floatData[ixg19 - image.rowStride + 1];
					r2 = image.floatData[ixg19 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg19 - image.rowStride];
					g2 = image.floatData[ixg19];
					g3 = image.floatData[ixg19 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg19 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					// Horizontal for ixg19: r1 and g1 two pixels left, r2 and g3 one pixel right.
					r1 = image.floatData[ixg19 - 2 * image.channels + 1];
					r2 = image.floatData[ixg19 + image.channels + 1];
					g1 = image.floatData[ixg19 - 2 * image.channels];
					g2 = image.floatData[ixg19];
					g3 = image.floatData[ixg19 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg19 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					// Tie for ixg19 averages the left-two/right-one estimate with the
					// up-one/down-two estimate.
					r1 = image.floatData[ixg19 - 2 * image.channels + 1];
					r2 = image.floatData[ixg19 + image.channels + 1];
					g1 = image.floatData[ixg19 - 2 * image.channels];
					g2 = image.floatData[ixg19];
					g3 = image.floatData[ixg19 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg19 - image.rowStride + 1];
					r2 = image.floatData[ixg19 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg19 - image.rowStride];
					g2 = image.floatData[ixg19];
					g3 = image.floatData[ixg19 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg19 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg29 has the same mixed layout as ixg19.
				hGrad = Math.abs(image.floatData[ixg29 - image.channels] - image.floatData[ixg29 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg29] - image.floatData[ixg29 - 2 * image.channels] - image.floatData[ixg29 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg29 - image.rowStride] - image.floatData[ixg29 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg29] - image.floatData[ixg29 - 2 * image.rowStride] - image.floatData[ixg29 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg29 - image.rowStride + 1];
					r2 = image.floatData[ixg29 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg29 - image.rowStride];
					g2 = image.floatData[ixg29];
					g3 = image.floatData[ixg29 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg29 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg29 - 2 * image.channels + 1];
					r2 = image.floatData[ixg29 + image.channels + 1];
					g1 = image.floatData[ixg29 - 2 * image.channels];
					g2 = image.floatData[ixg29];
					g3 = image.floatData[ixg29 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg29 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg29 - 2 * image.channels + 1];
					r2 = image.floatData[ixg29 + image.channels + 1];
					g1 = image.floatData[ixg29 - 2 * image.channels];
					g2 = image.floatData[ixg29];
					g3 = image.floatData[ixg29 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg29 - image.rowStride + 1];
					r2 = image.floatData[ixg29 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg29 - image.rowStride];
					g2 = image.floatData[ixg29];
					g3 = image.floatData[ixg29 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg29 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg17 has the same mixed layout as ixg19 and ixg29.
				hGrad = Math.abs(image.floatData[ixg17 - image.channels] - image.floatData[ixg17 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg17] - image.floatData[ixg17 - 2 * image.channels] - image.floatData[ixg17 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg17 - image.rowStride] - image.floatData[ixg17 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg17] - image.floatData[ixg17 - 2 * image.rowStride] - image.floatData[ixg17 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg17 - image.rowStride + 1];
					r2 = image.floatData[ixg17 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg17 - image.rowStride];
					g2 = image.floatData[ixg17];
					g3 = image.floatData[ixg17 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg17 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg17 - 2 * image.channels + 1];
					r2 = image.floatData[ixg17 + image.channels + 1];
					g1 = image.floatData[ixg17 - 2 * image.channels];
					g2 = image.floatData[ixg17];
					g3 = image.floatData[ixg17 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg17 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg17 - 2 * image.channels + 1];
					r2 = image.floatData[ixg17 + image.channels + 1];
					g1 = image.floatData[ixg17 - 2 * image.channels];
					g2 = image.floatData[ixg17];
					g3 = image.floatData[ixg17 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg17 - image.rowStride + 1];
					r2 = image.floatData[ixg17 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg17 - image.rowStride];
					g2 = image.floatData[ixg17];
					g3 = image.floatData[ixg17 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg17 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}

				// ixg27 shares that mixed layout and is the last of the sixteen pass 3 sites in
				// the tile.
				hGrad = Math.abs(image.floatData[ixg27 - image.channels] - image.floatData[ixg27 + image.channels])
						+ Math.abs(2.0F * image.floatData[ixg27] - image.floatData[ixg27 - 2 * image.channels] - image.floatData[ixg27 + 2 * image.channels]);
				vGrad = Math.abs(image.floatData[ixg27 - image.rowStride] - image.floatData[ixg27 + image.rowStride])
						+ Math.abs(2.0F * image.floatData[ixg27] - image.floatData[ixg27 - 2 * image.rowStride] - image.floatData[ixg27 + 2 * image.rowStride]);
				if (hGrad > vGrad) {
					r1 = image.floatData[ixg27 - image.rowStride + 1];
					r2 = image.floatData[ixg27 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg27 - image.rowStride];
					g2 = image.floatData[ixg27];
					g3 = image.floatData[ixg27 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg27 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else if (vGrad > hGrad) {
					r1 = image.floatData[ixg27 - 2 * image.channels + 1];
					r2 = image.floatData[ixg27 + image.channels + 1];
					g1 = image.floatData[ixg27 - 2 * image.channels];
					g2 = image.floatData[ixg27];
					g3 = image.floatData[ixg27 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rm = 0.5 * (dr1 + dr2);
					if (rm > e1 + 1.0 * delta) {
						rm = e1 + 1.0 * delta;
					} else if (rm < e1 + 0.0 * delta) {
						rm = e1 + 0.0 * delta;
					}
					image.floatData[ixg27 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(rm);
				} else {
					r1 = image.floatData[ixg27 - 2 * image.channels + 1];
					r2 = image.floatData[ixg27 + image.channels + 1];
					g1 = image.floatData[ixg27 - 2 * image.channels];
					g2 = image.floatData[ixg27];
					g3 = image.floatData[ixg27 + image.channels];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmhorz = 0.5 * (dr1 + dr2);
					if (rmhorz > e1 + 1.0 * delta) {
						rmhorz = e1 + 1.0 * delta;
					} else if (rmhorz < e1 + 0.0 * delta) {
						rmhorz = e1 + 0.0 * delta;
					}
					r1 = image.floatData[ixg27 - image.rowStride + 1];
					r2 = image.floatData[ixg27 + 2 * image.rowStride + 1];
					g1 = image.floatData[ixg27 - image.rowStride];
					g2 = image.floatData[ixg27];
					g3 = image.floatData[ixg27 + 2 * image.rowStride];
					ur1 = g1 + g3 + 0.00025;
					ur2 = r1 + r2 + 0.00025;
					dr1 = r1 + 1.0 * (g2 - g1) / ur1 * ur2;
					dr2 = r2 + 1.0 * (g2 - g3) / ur1 * ur2;
					e0 = r1;
					e1 = r2;
					if (r2 > e0) {
						e0 = r2;
						e1 = r1;
					}
					delta = e0 - e1;
					rmvert = 0.5 * (dr1 + dr2);
					if (rmvert > e1 + 1.0 * delta) {
						rmvert = e1 + 1.0 * delta;
					} else if (rmvert < e1 + 0.0 * delta) {
						rmvert = e1 + 0.0 * delta;
					}
					image.floatData[ixg27 + 1] = DemosaicAdaptiveXTransWorker.clampToFloat(0.5 * (rmhorz + rmvert));
				}
			}
			// Per-row cancellation check for pass 3. A stop here leaves later tile rows of the
			// band without their pass 3 values.
			if (isCancelled()) {
				return null;
			}
		}
		// This catches a cancellation that arrives after the last tile row's check, so progress is
		// not set to 100. When the band is empty the loops never run, and this is the only check
		// after the first.
		if (isCancelled()) {
			return null;
		}
		// Reached only when all three passes ran to the end without cancellation. An empty band
		// jumps straight from 1 to 100.
		setProgress(100);
		// Null is the only return value. Callers see the results through floatData and the
		// progress property.
		return null;
	}

	/**
	 * SwingWorker calls done after doInBackground ends, whether it returned, threw or was
	 * cancelled. get() is used here only to find out which of those happened.
	 */
	@Override
	public void done() {
		// get() rethrows a failure from demosaic wrapped in ExecutionException, and that case is
		// shown to the user. Interruption and cancellation are ignored, so a cancelled worker
		// produces no dialog.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			// The exception and a fixed label string are passed to
			// WorkerErrorDialog.showWorkerError for display.
			WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
		} catch (CancellationException e) {
		}

	}

	/**
	 * SwingWorker runs this on its background thread, so all three passes run off the event
	 * dispatch thread.
	 */
	@Override
	protected Object doInBackground() {
		// Returns demosaic's null result, which is what get() yields in done when nothing failed.
		return demosaic();
	}
}

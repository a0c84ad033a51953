/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves: getDirectGraphics wraps a MIDP 2.0 Graphics. Flips and rotations are drawn with
 * drawRegion transforms; polygons with an ARGB colour are rasterized into an ARGB image
 * (Image.createRGBImage(..., true)) that drawImage blends over the screen, so translucent fills
 * and outlines really show what lies beneath.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    // Nokia turns counter-clockwise and flips before it turns; MIDP turns clockwise after mirroring.
    private static final int[] TURNS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
    };
    private static final int[] MIRRORED_TURNS = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int turn = (manipulation & 0x1FFF) % 360 / 90;
            boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
            // A vertical flip is a horizontal flip turned by 180 degrees.
            if ((manipulation & FLIP_VERTICAL) != 0) {
                mirror = !mirror;
                turn = (turn + 2) % 4;
            }
            int transform = mirror ? MIRRORED_TURNS[turn] : TURNS[turn];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
            polygon(xPoints, xOffset, yPoints, yOffset, nPoints, argb, true);
        }

        public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
            polygon(xPoints, xOffset, yPoints, yOffset, nPoints, argb, false);
        }

        private void polygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb, boolean fill) {
            if ((argb >>> 24) == 0 || n < 2) {
                return;
            }
            // Pixel block: the polygon's bounds cut to the clip.
            int left = g.getClipX();
            int top = g.getClipY();
            int right = left + g.getClipWidth() - 1;
            int bottom = top + g.getClipHeight() - 1;
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                minX = Math.min(minX, xs[xOff + i]);
                maxX = Math.max(maxX, xs[xOff + i]);
                minY = Math.min(minY, ys[yOff + i]);
                maxY = Math.max(maxY, ys[yOff + i]);
            }
            left = Math.max(left, minX);
            top = Math.max(top, minY);
            right = Math.min(right, maxX);
            bottom = Math.min(bottom, maxY);
            if (left > right || top > bottom) {
                return;
            }
            int w = right - left + 1;
            int h = bottom - top + 1;
            int[] rgb = new int[w * h];
            boolean any = false;
            if (fill) {
                // Even-odd rule on pixel centres, as fillRect covers x..x+w-1 for the edge x+w.
                double[] cross = new double[n];
                for (int row = 0; row < h; row++) {
                    double cy = top + row + 0.5;
                    int c = 0;
                    for (int i = 0; i < n; i++) {
                        int j = (i + 1) % n;
                        double x1 = xs[xOff + i], y1 = ys[yOff + i];
                        double x2 = xs[xOff + j], y2 = ys[yOff + j];
                        if ((y1 <= cy) != (y2 <= cy)) {
                            double x = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
                            int k = c++;
                            while (k > 0 && cross[k - 1] > x) {
                                cross[k] = cross[k - 1];
                                k--;
                            }
                            cross[k] = x;
                        }
                    }
                    for (int k = 0; k + 1 < c; k += 2) {
                        int from = Math.max(left, (int) Math.ceil(cross[k] - 0.5));
                        int to = Math.min(right, (int) Math.ceil(cross[k + 1] - 0.5) - 1);
                        for (int x = from; x <= to; x++) {
                            rgb[row * w + x - left] = argb;
                            any = true;
                        }
                    }
                }
            } else {
                // Each edge is a line with both end points, as Graphics.drawLine draws it.
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    int x = xs[xOff + i], y = ys[yOff + i];
                    int x2 = xs[xOff + j], y2 = ys[yOff + j];
                    int dx = Math.abs(x2 - x), dy = -Math.abs(y2 - y);
                    int sx = x < x2 ? 1 : -1, sy = y < y2 ? 1 : -1;
                    int err = dx + dy;
                    while (true) {
                        if (x >= left && x <= right && y >= top && y <= bottom) {
                            rgb[(y - top) * w + x - left] = argb;
                            any = true;
                        }
                        if (x == x2 && y == y2) {
                            break;
                        }
                        int e2 = 2 * err;
                        if (e2 >= dy) {
                            err += dy;
                            x += sx;
                        }
                        if (e2 <= dx) {
                            err += dx;
                            y += sy;
                        }
                    }
                }
            }
            if (any) {
                // MicroEmulator's drawRGB ignores alpha; an ARGB image drawn with drawImage blends.
                g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

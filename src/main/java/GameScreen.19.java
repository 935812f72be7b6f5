/**
 * Draws the 3D scene in software. drawTexturedPolygon culls a four-vertex face by depth and clips
 * it against the near plane z = 100. It then projects the face with focalLength and horizonY
 * around screen column 120, and either hands it to QuadRenderer or splits it into triangles.
 * Triangles go to drawClippedTriangle, which trims them to the canvas clip rectangle or passes
 * them to fillTriangleSpans, a scanline filler that uses durationGrid as scratch. moveTo and
 * lineTo keep a running translation in cameraOffset2 and penY, which drawLayer relies on to clip
 * and replay one layer's Car list.
 */
public final class GameScreen extends GameCanvas implements Renderable
{
    static final int lapLimit = MathUtil.toFixed(100);

    private static byte[] byteBuffer;

    private static boolean toggleFlag;

    /**
     * When set, drawClippedTriangle sends any triangle with a vertex outside the clip rectangle to
     * fillTriangleSpans instead of trimming it itself.
     */
    private static boolean clipEnabled;

    /**
     * Set by setPhase and passed as drawEdges, so triangles from drawTexturedPolygon also get
     * their three edges drawn.
     */
    private static boolean active;

    /**
     * Scratch for fillTriangleSpans: rows 0 to 2 hold x and y of the three vertices, so it needs
     * at least three rows of two, and calls must not overlap.
     */
    private static int[][] durationGrid;

    static int[] valueTable;

    private static boolean flagD;

    private static short[] shortTable;

    /**
     * Projection scale: a point at depth z moves focalLength / z screen pixels per world unit away
     * from the centre.
     */
    static int focalLength;
    /**
     * Screen row where projected points with y = 0 land; larger y moves a point up.
     */
    static int horizonY;

    /**
     * Value that the second-highest four bits of an id must equal in inRange.
     */
    private static int bonusIndex;
    /**
     * Per-layer clip heights, read by drawLayer as the height passed to lineTo.
     */
    private static int[] clipRight;
    /**
     * How many entries of each commandTable row drawLayer draws.
     */
    private static short[] levelCounts;
    private static Car[][] commandTable;

    private static boolean bossFlag;
    /**
     * Inclusive bounds of the subId range in inRange; a rangeEnd below rangeStart makes the range
     * wrap.
     */
    private static int rangeStart;
    private static int rangeEnd;

    /**
     * Total translation applied through moveTo, x here and y in penY; lineTo negates both so its
     * clip starts at the untranslated origin.
     */
    private static int cameraOffset2;
    private static int penY;

    /**
     * Takes a face as four x, z, y triples. Flag 0x1000 selects the QuadRenderer path, which keeps
     * all four vertices. Without it, only the first three are drawn, as a flat triangle in the
     * current colour. Mode bit 0 swaps vertex pairs 1,2 and 3,4 on screen, and bit 1 asks for an
     * outline.
     */
    private static void drawTexturedPolygon(int x1, int z1, int y1, int x2, int z2, int y2, int x3, int z3, int y3, int x4, int z4, int y4, int color, int flags, int mode)
    {
        // Skipped when every vertex is deeper than 7168 (3584 with flag 0x80, 5376 with flag
        // 0x100), or when every vertex is no deeper than 100.
        if((z1 > 7168 && z2 > 7168 && z3 > 7168 && z4 > 7168) || (z1 <= 100 && z2 <= 100 && z3 <= 100 && z4 <= 100) || ((flags & 0x80) != 0 && z1 > 3584 && z2 > 3584 && z3 > 3584 && z4 > 3584) || ((flags & 0x100) != 0 && z1 > 5376 && z2 > 5376 && z3 > 5376 && z4 > 5376))
            return;

        if((flags & 0x1000) != 0)
        {
            int dz;

            // move the edge that lies behind the near plane onto it
            if(z3 < 100)
            {
                // The face is treated as a parallelogram: vertex 3 slides along edge 2-3 to z =
                // 100, and vertex 4 is rebuilt as vertex 1 plus the same offset. Example: z2 =
                // 300, x2 = 0, z3 = 50, x3 = 250 gives dz = -250 and x3 = 0 + (-200 * 250) / -250
                // = 200.
                if(z3 == z4)
                {
                    dz = z3 - z2;
                    x3 = x2 + ((100 - z2) * (x3 - x2)) / dz;
                    z3 = 100;
                    y3 = y2 + ((100 - z2) * (y3 - y2)) / dz;
                    x4 = x1 + x3 - x2;
                    z4 = 100;
                    y4 = y1 + y3 - y2;
                }
                else if(z3 == z2)
                {
                    // Here edge 2-3 lies behind the plane: vertex 2 slides along edge 1-2, and
                    // vertex 3 is rebuilt from vertex 4 with the same offset.
                    dz = z2 - z1;
                    x2 = x1 + ((100 - z1) * (x2 - x1)) / dz;
                    z2 = 100;
                    y2 = y1 + ((100 - z1) * (y2 - y1)) / dz;
                    x3 = x2 + x4 - x1;
                    z3 = 100;
                    y3 = y2 + y4 - y1;
                }
            }
            else if(z1 < 100)
            {
                // Mirror cases with vertex 1 behind the plane. It slides toward vertex 3 when edge
                // 1-2 is behind, or toward vertex 2 when edge 1-4 is behind. Its partner is then
                // rebuilt by the parallelogram offset.
                if(z1 == z2)
                {
                    dz = z1 - z3;
                    x1 = x3 + ((100 - z3) * (x1 - x3)) / dz;
                    z1 = 100;
                    y1 = y3 + ((100 - z3) * (y1 - y3)) / dz;
                    x2 = x1 + x3 - x4;
                    z2 = 100;
                    y2 = y1 + y3 - y4;
                }
                else if(z1 == z4)
                {
                    dz = z1 - z2;
                    x1 = x2 + ((100 - z2) * (x1 - x2)) / dz;
                    z1 = 100;
                    y1 = y2 + ((100 - z2) * (y1 - y2)) / dz;
                    x4 = x2 + x3 - x1;
                    z4 = 100;
                    y4 = y2 + y3 - y1;
                }
            }

            boolean swap = (mode & 0x1) != 0;
            boolean outline = (mode & 0x2) != 0;

            // Guards the divisions below; a depth of exactly 0 can remain when no clipping case
            // above matched.
            if(z1 == 0 || z2 == 0 || z3 == 0 || z4 == 0)
                return;

            // perspective projection, screen centre at x = 120
            int sx1 = (120 + ((x1 * focalLength) / z1));
            // Example: with focalLength 240, x = 50 and z = 400, sx = 120 + 12000 / 400 = 150. y
            // is subtracted because screen rows grow downward.
            int sy1 = (horizonY - ((y1 * focalLength) / z1));
            int sx2 = (120 + ((x2 * focalLength) / z2));
            int sy2 = (horizonY - ((y2 * focalLength) / z2));
            int sx3 = (120 + ((x3 * focalLength) / z3));
            int sy3 = (horizonY - ((y3 * focalLength) / z3));
            int sx4 = (120 + ((x4 * focalLength) / z4));
            int sy4 = (horizonY - ((y4 * focalLength) / z4));

            // Exchanging 1 with 2 and 3 with 4 mirrors the vertex order handed to QuadRenderer.
            if(swap)
            {
                int temp = sx1; sx1 = sx2; sx2 = temp;
                temp = sy1; sy1 = sy2; sy2 = temp;
                temp = sx3; sx3 = sx4; sx4 = temp;
                temp = sy3; sy3 = sy4; sy4 = temp;
            }

            // begin and end bracket the single fill; color also reaches the fill split into its
            // low 16 bits and its top byte.
            QuadRenderer.begin(toColor(color));
            // a quad of constant height lies flat, any other one stands upright
            if(y1 == y2 && y2 == y3)
                QuadRenderer.fillFloorQuad(color & 0xFFFF, color >>> 24, sy2, sy3, sx1, sx2, sx4, sx3, outline ? 1 : 0);
            else
                QuadRenderer.fillWallQuad(color & 0xFFFF, color >>> 24, sx1, sx2, sy1, sy2, sy3, sy4, outline ? 1 : 0);

            QuadRenderer.end();
        }
        else
        {
            // The triangle path fills in the current canvas colour, set once here for up to two
            // triangles.
            GameCanvas.setColor(color);

            // sort the vertices by depth
            if(z2 < z1) {x1 = x1 + x2; x2 = x1 - x2; x1 = x1 - x2; z1 +=  z2 ; z2 = z1 -  z2 ; z1 = z1 - z2 ; y1 +=  y2 ; y2 = y1 -  y2 ; y1 = y1 - y2 ;}

            // Add-and-subtract swaps leave z1 <= z2 <= z3, so the near-plane tests below only look
            // at the first vertices. When z3 is smallest, the three rotate to old 3, old 1, old 2.
            if(z3 < z1) {	x3 = x3 + x2;x2   = x3 - x2;x3   = x3 - x2;x1 = x1 + x2;x2 = x1 - x2;x1 = x1 - x2;z3 = z3 + z2; z2 = z3 - z2; z3 = z3 - z2;z1 = z1 + z2;z2 = z1 - z2;z1 = z1 - z2;y3 = y3 + y2;y2 = y3 - y2;y3 = y3 - y2;y1 = y1 + y2;y2 = y1 - y2;y1 = y1 - y2; }
            else if(z3 < z2) {x3 = x3 + x2; x2   = x3 - x2 ; x3 = x3 - x2; z3 = z3 + z2; z2 = z3 - z2; z3 = z3 - z2; y3 = y3 + y2; y2 = y3 - y2; y3 = y3 - y2; }

            int dx1, dx2, dx3, dz1, dz2, dz3, dy1, dy2, dy3;

            // Both nearer vertices are behind the plane. Each is rebuilt from vertex 3 plus
            // scaleFixed2 of its delta from vertex 3, its depth delta and 100 - z3, and its depth
            // becomes 100.
            if (z1 < 100 && z2 < 100) {
                dx1 = x1-x3;
                dx2 = x2-x3;
                dz1 = z1-z3;
                dz2 = z2-z3;
                dy1 = y1-y3;
                dy2 = y2-y3;
                dx3 = 100-z3;

                x1 = x3 + scaleFixed2(dx1, dz1, dx3);
                x2 = x3 + scaleFixed2(dx2, dz2, dx3);
                y1 = y3 + scaleFixed2(dy1, dz1, dx3) ;
                y2 = y3 + scaleFixed2(dy2, dz2, dx3) ;
                z1 = 100;
                z2 = 100;
            } else if(z1 < 100) {
                // Only vertex 1 is behind: the points on edges 1-2 and 1-3 are built from vertex 1
                // and the distance 100 - z1.
                dx1 = x2-x1;
                dx2 = x3-x1;
                dz1 = z2-z1;
                dz2 = z3-z1;
                dy1 = y2-y1;
                dy2 = y3-y1;
                dz3 = 100-z1;

                int x2n1, x3n1, y2n1, y3n1;

                x2n1 = x1+scaleFixed2(dx1, dz1, dz3);
                y2n1 = y1+scaleFixed2(dy1, dz1, dz3);
                x3n1 = x1+scaleFixed2(dx2, dz2, dz3);
                y3n1 = y1+scaleFixed2(dy2, dz2, dz3);

                // Only the nearest vertex lies behind the near plane: the visible part is a quad, drawn as two triangles
                int sx1, sy1, sx2, sy2, sx3, sy3;
                // These new points sit on the plane, so they are projected with a fixed depth of
                // 100.
                sx1 = (120 + ((x2n1 * focalLength) / 100));
                sy1 = (horizonY - ((y2n1 * focalLength) / 100));

                sx2 = (120 + ((x2 * focalLength) / z2));
                sy2 = (horizonY - ((y2 * focalLength) / z2));

                sx3 = (120 + ((x3 * focalLength) / z3));
                sy3 = (horizonY - ((y3 * focalLength) / z3));

                // The visible quad runs new point on 1-2, vertex 2, vertex 3, new point on 1-3. It
                // is drawn as two triangles sharing the diagonal from the first new point to
                // vertex 3.
                drawClippedTriangle(sx1, sy1, sx2, sy2, sx3, sy3, active);

                drawClippedTriangle(sx1, sy1, sx3, sy3, (120 + (((x3n1) * focalLength) / 100)), (horizonY - ((y3n1 * focalLength) / 100)), active);
                return;
            }

            // No vertex is behind the plane, so the triangle is projected as it is.
            drawClippedTriangle(120 + ((x1 * focalLength) / z1), horizonY - ((y1 * focalLength) / z1), 120 + ((x2 * focalLength) / z2), horizonY - ((y2 * focalLength) / z2), 120 + ((x3 * focalLength) / z3), horizonY - ((y3 * focalLength) / z3), active);
            return;
        }
    }


    /**
     * Fills a screen-space triangle without drawing its edges.
     */
    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        drawClippedTriangle(x1, y1, x2, y2, x3, y3, false);
    }


    /**
     * Phases above 7 are reduced by 8, and only a result of 0 or less turns edges on: 8 gives 0
     * and true, 3 gives false, 16 gives 8 and false.
     */
    private static void setPhase(int phase)
    {
        if(phase > 7)
            phase -= 8;

        active = phase <= 0;
    }

    /**
     * Fills a screen triangle in the current colour after trimming it to the canvas clip
     * rectangle, optionally drawing its three edges first.
     */
    private static void drawClippedTriangle(int x1, int y1, int x2, int y2, int x3, int y3, boolean drawEdges)
    {
        // right and bottom are exclusive; the trims below use right - 1 and bottom - 1 as the last
        // pixel.
        int top = GameCanvas.clipY(), bottom = top + GameCanvas.clipHeight(), left = GameCanvas.clipX(), right = left + GameCanvas.clipWidth();

        int minY = GameCanvas.min(y1, GameCanvas.min(y2, y3));
        int maxY = GameCanvas.max(y1, GameCanvas.max(y2, y3));

        int minX = GameCanvas.min(x1, GameCanvas.min(x2, x3));
        int maxX = GameCanvas.max(x1, GameCanvas.max(x2, x3));

        // reject triangles that lie wholly outside the clip area
        if (maxX < left)
            return;

        if (minX > right)
            return;

        if (maxY < top)
            return;

        if (minY > bottom)
            return;

        // degenerate triangle
        if ((x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1))
            return;

        // With clipEnabled, any vertex outside the rectangle sends the triangle to the span
        // filler, which clamps to the whole screen rather than the clip rectangle. Collinear
        // triangles were rejected above, so its row counts are nonzero.
        if (clipEnabled && (y1 < top || y2 < top || y3 < top || y1 > bottom || y2 > bottom || y3 > bottom || x1 < left || x2 < left || x3 < left || x1 > right || x2 > right || x3 > right))
        {
            fillTriangleSpans(x1, y1, x2, y2, x3, y3);
            return;
        }

        // Bits 0, 1 and 2 mark vertices 1, 2 and 3 beyond the edge. Mask 7 drops the triangle.
        // Two-bit masks slide both outside vertices along their edges toward the inside vertex,
        // onto the edge. One-bit masks fall through unchanged.
        int outLeft = 0, outRight = 0;

        if (x1 < left)
            outLeft = 1;
        else if (x1 >= right)
            outRight = 1;

        if (x2 < left)
            outLeft |= 2;
        else if (x2 >= right)
            outRight |= 2;

        if (x3 < left)
            outLeft |= 4;
        else if (x3 >= right)
            outRight |= 4;

        switch (outLeft)
        {
            case 7:

                return;

            case 5:

                // Example: left = 0, vertex 1 at (-10, 0), vertex 2 at (30, 40) gives y1 = 0 + 40
                // * 10 / 40 = 10 and x1 = 0, a point on edge 1-2.
                y1 += (y2 - y1) * (left - x1) / (x2 - x1);
                y3 += (y2 - y3) * (left - x3) / (x2 - x3);

                x1 = x3 = left;
                break;

            case 3:

                y1 += (y3 - y1) * (left - x1) / (x3 - x1);
                y2 += (y3 - y2) * (left - x2) / (x3 - x2);

                x1 = x2 = left;

                break;

            case 6:

                y2 += (y1 - y2) * (left - x2) / (x1 - x2);
                y3 += (y1 - y3) * (left - x3) / (x1 - x3);

                x2 = x3 = left;
                break;
        }

        switch (outRight)
        {
            case 7:

                return;

            case 5:

                // The right trim targets column right - 1, the last one inside.
                y1 += (y2 - y1) * (right - x1 - 1) / (x2 - x1);
                y3 += (y2 - y3) * (right - x3 - 1) / (x2 - x3);

                x1 = x3 = right - 1;
                break;

            case 3:

                y1 += (y3 - y1) * (right - x1 - 1) / (x3 - x1);
                y2 += (y3 - y2) * (right - x2 - 1) / (x3 - x2);

                x1 = x2 = right - 1;
                break;

            case 6:

                y2 += (y1 - y2) * (right - x2 - 1) / (x1 - x2);
                y3 += (y1 - y3) * (right - x3 - 1) / (x1 - x3);

                x2 = x3 = right - 1;
                break;
        }

        // The vertical masks are taken after the horizontal trims, so they see the moved vertices;
        // the bit layout is the same.
        int outTop = 0, outBottom = 0;

        if (y1 < top)
            outTop = 1;
        else if (y1 >= bottom)
            outBottom = 1;

        if (y2 < top)
            outTop |= 2;
        else if (y2 >= bottom)
            outBottom |= 2;

        if (y3 < top)
            outTop |= 4;
        else if (y3 >= bottom)
            outBottom |= 4;

        switch (outTop)
        {
            case 7:

                return;

            case 5:

                x1 += (x2 - x1) * (top - y1) / (y2 - y1);
                x3 += (x2 - x3) * (top - y3) / (y2 - y3);

                y1 = y3 = top;
                break;

            case 3:

                x1 += (x3 - x1) * (top - y1) / (y3 - y1);
                x2 += (x3 - x2) * (top - y2) / (y3 - y2);

                y1 = y2 = top;

                break;

            case 6:

                x2 += (x1 - x2) * (top - y2) / (y1 - y2);
                x3 += (x1 - x3) * (top - y3) / (y1 - y3);

                y2 = y3 = top;
                break;
        }

        switch (outBottom)
        {
            case 7:

                return;

            case 5:

                // As on the right, the target row is bottom - 1.
                x1 += (x2 - x1) * (bottom - y1 - 1) / (y2 - y1);
                x3 += (x2 - x3) * (bottom - y3 - 1) / (y2 - y3);

                y1 = y3 = bottom - 1;
                break;

            case 3:

                x1 += (x3 - x1) * (bottom - y1 - 1) / (y3 - y1);
                x2 += (x3 - x2) * (bottom - y2 - 1) / (y3 - y2);

                y1 = y2 = bottom - 1;
                break;

            case 6:

                x2 += (x1 - x2) * (bottom - y2 - 1) / (y1 - y2);
                x3 += (x1 - x3) * (bottom - y3 - 1) / (y1 - y3);

                y2 = y3 = bottom - 1;
                break;
        }

        // Edges are drawn before the fill, in the same current colour.
        if(drawEdges)
        {
            GameCanvas.drawLine(x1, y1, x2, y2);
            GameCanvas.drawLine(x1, y1, x3, y3);
            GameCanvas.drawLine(x3, y3, x2, y2);
        }

        GameCanvas.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Scanline fill in the current colour that clamps spans to the whole screen, not the clip
     * rectangle. Vertices are ordered by row, and x is carried in GameCanvas subpixel units. Each
     * row from the top vertex to the bottom one, limited to the screen height, becomes one
     * drawLine.
     */
    private static void fillTriangleSpans(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int apex = 0, base1 = 1, base2 = 2, type, temp = 0;
        boolean changed = false;

        // clipTop actually holds the screen height, and this local clipRight holds the screen
        // width and hides the static clipRight array inside this method.
        int clipTop = GameCanvas.screenHeight(), clipRight = GameCanvas.screenWidth();

        durationGrid[0][0] = x1;
        durationGrid[0][1] = y1;

        durationGrid[1][0] = x2;
        durationGrid[1][1] = y2;

        durationGrid[2][0] = x3;
        durationGrid[2][1] = y3;

        // sort the vertices by y
        if (durationGrid[1][1] < durationGrid[0][1])
        {
            apex = 1;
            base1 = 0;
        }

        // After this step apex is the topmost index; base2 takes the old apex when vertex 3 is
        // higher still.
        if (durationGrid[2][1] < durationGrid[apex][1])
        {
            int n = apex;
            apex = 2;
            base2 = n;
        }

        // Afterwards base1 is never below base2 on screen.
        if (durationGrid[base2][1] < durationGrid[base1][1])
        {
            int n = base1;
            base1 = base2;
            base2 = n;
        }

        // 1: flat top, 2: flat bottom, 4: general triangle
        if (durationGrid[apex][1] == durationGrid[base1][1])
        {
            // Flat top: apex and base1 share a row, ordered so apex is the left one, and both
            // edges run down to base2.
            type = 1;

            if (durationGrid[base1][0] < durationGrid[apex][0])
            {
                int n = apex;
                apex = base1;
                base1 = n;
            }
        }
        else if (durationGrid[base1][1] == durationGrid[base2][1])
        {
            // Flat bottom: base1 and base2 share the lowest row, ordered left to right, and both
            // edges start at the apex.
            type = 2;

            if (durationGrid[base2][0] < durationGrid[base1][0])
            {
                int n = base1;
                base1 = base2;
                base2 = n;
            }
        }
        else
        {
            type = 4;
        }

        // Only x goes through toSubpixel, so slopes keep fractional steps per row while y stays in
        // whole pixels.
        x1 = GameCanvas.toSubpixel(durationGrid[apex][0]);
        y1 = durationGrid[apex][1];

        x2 = GameCanvas.toSubpixel(durationGrid[base1][0]);
        y2 = durationGrid[base1][1];

        x3 = GameCanvas.toSubpixel(durationGrid[base2][0]);
        y3 = durationGrid[base2][1];

        // row of the middle vertex, where one edge of a general triangle changes
        int midY = y2;

        if ((type &0x3) != 0)
        {
            int lx, rx, minY, dxdyl, dxdyr;

            if(type == 1)
            {
                int temp2 = (y3-y1);
                // Integer division gives the x step per row; y3 - y1 is positive because collinear
                // triangles never reach here.
                dxdyl = ((x3 - x1)/temp2);
                dxdyr = ((x3 - x2)/temp2);
                lx = x1;
                rx = x2;
                minY = y1;
            }
            else
            {
                int temp2 = (y3-y1);
                dxdyl = ((x2 - x1)/temp2);
                dxdyr = ((x3 - x1)/temp2);
                lx = x1;
                rx = x1;
                minY = y1;
            }

            // Rows past the screen height are not drawn.
            if (y3 > clipTop)
                y3 = clipTop;

            // For a top above the screen, both edges are advanced by the skipped rows. Example:
            // minY = -4 and dxdyl = 3 move lx by 12, and drawing starts at row 0.
            if(minY < 0)
            {
                lx += (dxdyl * (0-minY));
                rx += (dxdyr * (0-minY));
                minY = 0;
            }

            for (int y = minY; y <= y3; ++y)
            {
                int left = GameCanvas.min(lx, rx), right = GameCanvas.max(lx, rx);

                left = GameCanvas.fromSubpixel(left);
                right = GameCanvas.fromSubpixel(right);

                if (left < 0) // clamp to the screen
                    left = 0;

                if (right > clipRight) // clamp to the screen
                    right = clipRight;

                if ((left <= right || right < clipRight) && (right >= left || right > 0))
                    GameCanvas.drawLine(left, y, right, y);

                lx += dxdyl;
                rx += dxdyr;
            }
        }
        else if (type == 4)
        {
            int ye = y3;
            if (ye > clipTop)
                ye = clipTop;

            int dxdy1, dxdy2, lx, rx, minY;

            // Middle vertex above the screen: the short edge starts directly on the lower segment
            // from base1 to base2, both edges stepped to row 0, and the switch at midY never
            // fires.
            if (y2 < 0)
            {
                dxdy1 = ((x3 - x2)/(y3-y2));
                dxdy2 = ((x3 - x1)/(y3-y1));
                lx = x2 + (dxdy1 * (0-y2));
                rx = x1 + (dxdy2 * (0-y1));
                minY = 0;
            }
            else if (y1 < 0)
            {
                dxdy1 = ((x2 - x1)/(y2-y1));
                dxdy2 = ((x3 - x1)/(y3-y1));
                lx = x1 + (dxdy1 * (0-y1));
                rx = x1 + (dxdy2 * (0-y1));
                minY = 0;
            }
            else
            {
                dxdy1 = ((x2 - x1) / (y2 - y1));
                dxdy2 = ((x3 - x1) / (y3 - y1));
                lx = x1;
                rx = x1;
                minY = y1;
            }

            // Keeps dxdy1 as the smaller slope, the left edge. After a swap, changed records that
            // x3, y3 now hold the middle vertex, so the switch at midY updates the right edge
            // instead.
            if (dxdy2 < dxdy1)
            {
                temp = dxdy1;
                dxdy1 = dxdy2;
                dxdy2 = temp;

                temp = lx;
                lx = rx;
                rx = temp;

                temp = x2;
                x2 = x3;
                x3 = temp;

                temp = y2;
                y2 = y3;
                y3 = temp;

                changed = true;
            }

            for (int y = minY; y <= ye; ++y)
            {
                int left = GameCanvas.min(lx, rx), right = GameCanvas.max(lx, rx);

                left = GameCanvas.fromSubpixel(left);
                right = GameCanvas.fromSubpixel(right);

                if (left < 0) // clamp to the screen
                    left = 0;

                if (right > clipRight) // clamp to the screen
                    right = clipRight;

                if ((left <= right || right < clipRight) && (right >= left || right > 0))
                    GameCanvas.drawLine(left, y, right, y);

                lx += dxdy1;
                rx += dxdy2;

                // After the middle vertex's row, the short edge is replaced by the edge from the
                // middle vertex to the bottom one. Its x restarts at the middle vertex plus one
                // step, the value for the next row.
                if (y == midY)
                {
                    if(!changed) //change the left edge
                        dxdy1 = ((x3 - x2)/(y3-y2));
                    else
                        dxdy2 = ((x2 - x3)/(y2-y3));

                    if(!changed)
                        lx = x2 + dxdy1;
                    else
                        rx = x3 + dxdy2;
                }
            }
        }
    }

    /**
     * Translates only by the difference from the stored total, so the stored pair must track the
     * canvas translation for the result to land at newX, newY.
     */
    private static void moveTo(int newX, int newY)
    {
        GameCanvas.translateBy(newX - cameraOffset2, newY - penY);
        cameraOffset2 = newX;
        penY = newY;
    }

    private static void lineTo(int x, int y)
    {
        // Negating the stored translation puts the clip corner at the untranslated screen origin,
        // with x and y used as width and height.
        GameCanvas.setClipRect(0 - cameraOffset2, 0 - penY, x, y);
    }

    /**
     * Fills a rectangle trimmed to the current clip rectangle; empty or negative sizes and
     * rectangles wholly outside draw nothing.
     */
    private static void fillClippedRect(int x, int y, int width, int height)
    {
        int right, left;
        int bottom, top;

        left = GameCanvas.clipX();
        right = left + GameCanvas.clipWidth();
        top = GameCanvas.clipY();
        bottom = top + GameCanvas.clipHeight();

        if(width <= 0 || height <= 0)
            return;

        if ((x < right && x + width >= left) && (y < bottom && y + height >= top))
        {
            // Example: left = 0, x = -5, width = 20 gives x = 0 and width 15.
            if (x < left)
            {
                int diff = left - x;
                x += diff;
                width -= diff;
            }

            // Any overhang is cut so the fill ends at right.
            if (x + width >= right)
                width -= x + width - (right);

            if (y < top)
            {
                int diff = top - y;
                y += diff;
                height -= diff;
            }

            if (y + height >= bottom)
                height -= y + height - (bottom);

            GameCanvas.fillRect(x, y, width, height);
        }
    }

    /**
     * Mixes two colours channel by channel, weighting colA by blend out of 256; the result's alpha
     * is always 0xFF.
     */
    private static int blendColor(int colA, int colB, int blend) {
        if (blend <= 0)
            return colB;
        if (blend >= 0x100)
            return colA;

        int mask = 0xFF0000, res = 0xFF000000;
        // mask walks 0xFF0000, 0xFF00, 0xFF and stops at 0. Example: colA 0xFF0000, colB 0, blend
        // 128 gives (0xFF0000 * 128) >> 8 = 0x7F8000, masked to 0x7F0000.
        while (mask > 0) {
            res |= (((((colA & mask) * blend) + ((colB & mask) * (0x100 - blend))) >> 8) & mask);
            mask >>= 8;
        }
        return res;
    }

    /**
     * Adds the same offset to red, green and blue, clamps each to 0 to 255 and returns an opaque
     * colour; the input alpha is dropped.
     */
    private static int adjustBrightness(int color, int brightness) {
        // Scales by 255/256: 256 becomes 255, turning any colour white, and -256 becomes -255,
        // turning it black.
        brightness = brightness * 255 >> 8;
        int r = ((color >> 16) & 0xFF) + brightness;
        int g = ((color >> 8) & 0xFF) + brightness;
        int b = ((color) & 0xFF) + brightness;
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }
        return 0xFF000000 + (r << 16) + (g << 8) + b;
    }

    /**
     * Clips to the screen width and the layer's height from clipRight, then draws that layer's Car
     * entries in order.
     */
    private static void drawLayer(boolean invert, int layer) {
        // Reverses the layer number and uses the upper half of the tables unless invert. Layer 0
        // maps to 14, or 6 with invert; layer 6 maps to 8, or 0.
        layer = (invert ? 0 : 8) + 7 - 1 - layer;
        lineTo(GameCanvas.screenWidth(), clipRight[layer]);
        Car[] commands = commandTable[layer];
        short count = levelCounts[layer];
        // Only the first levelCounts entries are drawn, so the count must not exceed the row
        // length.
        for (int i = 0; i < count; i++) {
            commands[i].draw();
        }
    }

    /**
     * True only when bossFlag is set, the top four bits of id are 12, the next four equal
     * bonusIndex, and subId lies in the inclusive range from rangeStart to rangeEnd.
     */
    static boolean inRange(int id, int subId)
    {
        if (!bossFlag)
            return false;

        int type = ((id >>28) & 0xf);

        if (type != 12)
            return false;

        if (((id >> 24) & 0xf) != bonusIndex)
            return false;

        // Example of the wrapping branch: rangeStart 10 and rangeEnd 2 accept 11 and 1 but reject
        // 5.
        if (rangeEnd >= rangeStart)
        {
            if (subId >= rangeStart && subId <= rangeEnd)
                return true;

            else
                return false;
        }

        else
        {
            // the range wraps around
            if (subId < rangeStart && subId > rangeEnd)
                return false;
        }

        return true;
    }
}

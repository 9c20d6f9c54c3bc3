/*
 * Draws the player's icons in three styles: each Skin constant holds one lambda that takes an Icon
 * and a Pen, resets the pen's alpha and scale, picks fill or stroke, then traces the icon with
 * chained path calls and paints it with draw(). Coordinates are written on a small grid whose size
 * is the reciprocal of the current scale, so shapes are centred on that grid's middle. Several
 * branches call their own skin's drawAction again to reuse a shape, turning or extending the
 * shared pen first.
 */
package com.obsanix.hikiplayer.model

/**
 * The lambda returns nothing and works only through the pen. Storing it per constant lets the
 * bodies reach their own skin by name, as Simple.drawAction, for reuse.
 */
enum class Skin(val drawAction: (Icon, Pen) -> Unit) {
    /**
     * Every call, including each recursive one, restores full alpha and fill mode and sets scale
     * 0.05f, a 20-unit grid; shapes sit within 4..16 around centre 10, leaving a 4-unit margin.
     */
    Simple({ icon, pen ->
        pen.alpha(1f).fill().scale(0.05f)
        when (icon) {
            // This branch sets scale 0.125f, an 8-unit grid, so the points (3,2), (6,4), (3,6) are
            // (7.5,5), (15,10), (7.5,15) on the 20-grid.
            Icon.Play, Icon.Replace -> pen.scale(0.125f).moveTo(3, 2).lineTo(6, 4).lineTo(3, 6).close().draw()
            // On a 16-unit grid: two bars 3 units wide at x 4..7 and 9..12, spanning y 4..12
            // around centre 8.
            Icon.Pause -> pen.scale(0.0625f).rect(4, 4, 7, 12).rect(9, 4, 12, 12).draw()
            // The bar rect(12,5,13,11) on the 16-grid is only added to the path here. The
            // recursive call reruns the prologue and Play's branch on the same pen, and Play's
            // draw() paints bar and triangle together, so the bar has to be added before the call.
            Icon.Next -> Simple.drawAction(Icon.Play, pen.scale(0.0625f).rect(12, 5, 13, 11))
            // The prologue resets alpha, fill and scale but never rotation, so the 180 degree turn
            // survives both nested calls and the whole Next icon is mirrored; ScrollDown uses the
            // same trick.
            Icon.Prev -> Simple.drawAction(Icon.Next, pen.rotate(180f))
            // The arrowhead is painted in fill mode, then reset() comes before stroke(1.25f), so
            // the arc is painted by a separate draw() in another style.
            Icon.Repeat -> pen.moveTo(15.5f, 4.5f)
                .lineTo(15.5f, 8.5f).lineTo(11.5f, 8.5f)
                .close().draw().reset()
                .stroke(1.25f).arc(5, 5, 15, 15, -45f, -285f).draw()
            // One glyph serves both the repeat-one-file mode and audio files; the next two
            // branches likewise pair RepeatFolder with Folder and RepeatAll with Playlists.
            Icon.RepeatFile, Icon.Audio -> pen
                .moveTo(10, 11)
                .lineTo(10, 4).lineTo(15, 4).lineTo(15, 7).lineTo(11, 7)
                .lineTo(11, 13).arc(5, 10, 11, 16, 0f, 315f)
                .close().draw()
            Icon.RepeatFolder, Icon.Folder -> pen.moveTo(4, 4)
                .lineTo(9, 4).lineTo(11, 6).lineTo(16, 6)
                .lineTo(16, 16).lineTo(4, 16)
                .close().draw()
            Icon.RepeatAll, Icon.Playlists -> pen.rect(4, 7, 13, 16)
                .moveTo(7, 4).lineTo(16, 4).lineTo(16, 13)
                .lineTo(14, 13).lineTo(14, 6).lineTo(7, 6)
                .close().draw()
            Icon.Shuffle -> pen.moveTo(12, 4).lineTo(16, 4).lineTo(16, 8)
                .close().moveTo(12, 16).lineTo(16, 16).lineTo(16, 12)
                .close().draw().reset()
                .stroke(1.25f).moveTo(5, 5).lineTo(14, 14).moveTo(5, 15).lineTo(14, 6)
                .draw()
            Icon.Sleep -> pen.stroke(10f / 7)
                .moveTo(4, 9).lineTo(9, 9).lineTo(5, 15).lineTo(10, 15)
                .moveTo(10, 5).lineTo(15, 5).lineTo(11, 11).lineTo(16, 11).draw()
            Icon.Equalizer -> pen.stroke(20f / 7).moveTo(6, 12).lineTo(6, 16)
                .moveTo(10, 4).lineTo(10, 16).moveTo(14, 8).lineTo(14, 16).draw()
            Icon.Lyrics -> pen.moveTo(4, 4).lineTo(16, 4).lineTo(16, 12)
                .lineTo(12, 12).lineTo(8, 16).lineTo(8, 12)
                .lineTo(4, 12).close().draw()
            Icon.Dot -> pen.circle(10, 10, 1).draw()
            // Background and foreground are the same 2-unit stroke from x 7 to 13; only the 0.5
            // alpha on the background tells them apart.
            Icon.SeekBg -> pen.alpha(0.5f).stroke(2f)
                .moveTo(7, 10).lineTo(13, 10).draw()
            Icon.SeekFg -> pen.stroke(2f).moveTo(7, 10).lineTo(13, 10).draw()
            Icon.SeekThumbNormal -> pen.circle(10, 10, 4).draw()
            // A half-alpha halo of radius 6 comes first; after reset(), alpha is set back to 1
            // before the normal radius-4 thumb is drawn on top.
            Icon.SeekThumbPressed -> pen.alpha(0.5f).circle(10, 10, 6).draw().reset().alpha(1f)
                .circle(10, 10, 4).draw()
            Icon.Check -> pen.stroke(1.25f).moveTo(4, 10).lineTo(8, 14).lineTo(16, 6).draw()
            Icon.Remove -> pen.stroke(5f / 3).moveTo(4, 4).lineTo(16, 16).moveTo(16, 4).lineTo(4, 16).draw()
            Icon.Add -> pen.stroke(5f / 3).moveTo(4, 10).lineTo(16, 10).moveTo(10, 4).lineTo(10, 16).draw()
            Icon.Video -> pen.rect(4, 4, 8, 16).moveTo(16, 4).lineTo(8, 4)
                .lineTo(8, 6).lineTo(14, 10).lineTo(8, 14)
                .lineTo(8, 16).lineTo(16, 16).close().draw()
            // A 15-unit grid with a 2-unit stroke: rect 4..11 is centred on 7.5, the middle of
            // that grid.
            Icon.Image -> pen.scale(1f / 15).stroke(2f).rect(4, 4, 11, 11).draw()
            Icon.File -> pen.moveTo(4, 4).lineTo(4, 16).lineTo(16, 16)
                .lineTo(16, 10).lineTo(10, 10).lineTo(10, 4)
                .close().moveTo(11, 4).lineTo(11, 9).lineTo(16, 9)
                .close().draw()
            Icon.Favorite -> pen.moveTo(4, 7).lineTo(7, 4).lineTo(10, 6)
                .lineTo(13, 4).lineTo(16, 7).lineTo(16, 11)
                .lineTo(10, 16).lineTo(4, 11).close().draw()
            Icon.SdCard -> pen.moveTo(16, 4).lineTo(16, 16)
                .lineTo(4, 16).lineTo(4, 8)
                .lineTo(8, 4).close().draw()
            Icon.Cursor -> pen.rect(5f, 5f, 15f, 15f).draw()
            Icon.CursorNext -> pen.stroke(2f).oval(6, 6, 14, 14).draw()
            Icon.ScrollUp -> pen.stroke(1.25f)
                .moveTo(6, 12).lineTo(10, 8).lineTo(14, 12).draw()
            Icon.ScrollDown -> Simple.drawAction(Icon.ScrollUp, pen.rotate(180f))
            // Any Icon without a branch falls to else and draws nothing for this skin.
            Icon.DropDown -> pen.moveTo(7, 9).lineTo(10, 12)
                .lineTo(13, 9).close().draw()
            else -> Unit
        }
    }),
    /**
     * Linear only strokes: scale 0.125f gives an 8-unit grid with shapes in 2..6 around centre 4,
     * and stroke(0.5f) makes lines one sixteenth of the icon. It never calls fill().
     */
    Linear({ icon, pen ->
        pen.alpha(1f).scale(0.125f).stroke(0.5f)
        when (icon) {
            Icon.Play, Icon.Replace -> pen.moveTo(3, 2).lineTo(6, 4).lineTo(3, 6).close().draw()
            Icon.Pause -> pen.moveTo(3, 2).lineTo(3, 6).moveTo(5, 2).lineTo(5, 6).draw()
            // One continuous polyline: from the bar top (6,2) to the tip (6,4), back to (3,2),
            // down to (3,6), back to the tip and on to (6,6), so the bar and the triangle's
            // outline share the tip.
            Icon.Next -> pen.moveTo(6, 2).lineTo(6, 4)
                .lineTo(3, 2).lineTo(3, 6)
                .lineTo(6, 4).lineTo(6, 6)
                .draw()
            Icon.Prev -> Linear.drawAction(Icon.Next, pen.rotate(180f))
            // The arrowhead is two strokes meeting at (6,3.5); moveTo returns to that corner
            // before the arc is appended.
            Icon.Repeat -> pen.moveTo(6f, 2f)
                .lineTo(6f, 3.5f).lineTo(4.5f, 3.5f)
                .moveTo(6f, 3.5f).arc(2, 2, 6, 6, -15f, -300f)
                .draw()
            Icon.RepeatFile, Icon.Audio -> pen.moveTo(4, 3)
                .lineTo(6, 3).lineTo(6, 2).lineTo(4, 2).lineTo(4, 5)
                .arc(2, 4, 4, 6, 0f, 350f).draw()
            // The path doubles back along y 3, from (5,3) left to (2,3) and then right to (6,3),
            // so the tab's lower edge belongs to the same outline.
            Icon.RepeatFolder, Icon.Folder -> pen.moveTo(2, 2).lineTo(4, 2)
                .lineTo(5, 3).lineTo(2, 3).lineTo(6, 3)
                .lineTo(6, 6).lineTo(2, 6).close().draw()
            Icon.RepeatAll, Icon.Playlists -> pen.rect(2, 3, 5, 6)
                .moveTo(3, 2).lineTo(6, 2).lineTo(6, 5).draw()
            Icon.Shuffle -> pen.moveTo(4.5f, 2f)
                .lineTo(6, 2).lineTo(6f, 3.5f).moveTo(4.5f, 6f)
                .lineTo(6, 6).lineTo(6f, 4.5f).moveTo(2, 2)
                .lineTo(6, 6).moveTo(2, 6).lineTo(6, 2)
                .draw()
            Icon.Sleep -> pen.moveTo(2f, 3.5f).lineTo(3.5f, 3.5f).lineTo(2, 6).lineTo(4, 6)
                .moveTo(4, 2).lineTo(5.5f, 2f).lineTo(4f, 4.5f).lineTo(6f, 4.5f)
                .draw()
            Icon.Equalizer -> pen.moveTo(2, 4).lineTo(2, 6)
                .moveTo(4, 2).lineTo(4, 6)
                .moveTo(6, 3).lineTo(6, 6).draw()
            Icon.Lyrics -> pen.moveTo(2, 2).lineTo(6, 2).lineTo(6, 5)
                .lineTo(5, 5).lineTo(4, 6).lineTo(3, 5)
                .lineTo(2, 5).close().draw()
            Icon.Dot -> pen.circle(4f, 4f, 0.5f).draw()
            Icon.SeekBg -> pen.alpha(0.5f).moveTo(3, 4).lineTo(5, 4).draw()
            Icon.SeekFg -> pen.moveTo(3, 4).lineTo(5, 4).draw()
            Icon.SeekThumbNormal -> pen.moveTo(4, 3).lineTo(4, 5).draw()
            Icon.SeekThumbPressed -> pen.moveTo(4, 2).lineTo(4, 6).draw()
            Icon.Check -> pen.moveTo(2, 5).lineTo(4, 6).lineTo(6, 2).draw()
            Icon.Remove -> pen.moveTo(2, 2).lineTo(6, 6).moveTo(2, 6).lineTo(6, 2).draw()
            Icon.Add -> pen.moveTo(2, 4).lineTo(6, 4).moveTo(4, 2).lineTo(4, 6).draw()
            Icon.Video -> pen.rect(2, 2, 6, 6).moveTo(3, 3).lineTo(5, 4).lineTo(3, 5)
                .close().draw()
            Icon.Image -> pen.rect(2, 2, 6, 6).moveTo(2, 5)
                .lineTo(4, 3).lineTo(5, 4).lineTo(6, 3).draw()
            Icon.File -> pen.moveTo(2, 2).lineTo(4, 2).lineTo(6, 4)
                .lineTo(6, 6).lineTo(2, 6).close()
                .moveTo(4, 2).lineTo(4, 4).lineTo(6, 4).draw()
            Icon.Favorite -> pen.moveTo(2, 3).lineTo(3, 2).lineTo(4, 3)
                .lineTo(5, 2).lineTo(6, 3).lineTo(6, 4)
                .lineTo(4, 6).lineTo(2, 4).close().draw()
            Icon.SdCard -> pen.moveTo(6, 2).lineTo(6, 6)
                .lineTo(2, 6).lineTo(2, 3)
                .lineTo(3, 2).close().draw()
            Icon.Cursor -> pen.oval(2, 2, 6, 6).draw()
            Icon.CursorNext -> pen.oval(2, 2, 6, 6).oval(3, 3, 5, 5).draw()
            Icon.ScrollUp -> pen.moveTo(2, 5).lineTo(4, 3).lineTo(6, 5).draw()
            Icon.ScrollDown -> Linear.drawAction(Icon.ScrollUp, pen.rotate(180f))
            Icon.DropDown -> pen.moveTo(3, 4).lineTo(4, 5)
                .lineTo(5, 4).draw()
            else -> Unit
        }
    }),
    /**
     * Pixel fills whole cells: scale 1/9 gives a 9-unit grid, and figures fit in 2..7, a 5-cell
     * block with 2 cells of margin on each side. For this reason most outlines are staircases of
     * unit lineTo steps.
     */
    Pixel({ icon, pen ->
        pen.alpha(1f).fill().scale(1f / 9)
        when (icon) {
            Icon.Play, Icon.Replace -> pen.moveTo(2, 2)
                .lineTo(3, 2).lineTo(3, 3).lineTo(5, 3).lineTo(5, 4)
                .lineTo(7, 4).lineTo(7, 5).lineTo(5, 5).lineTo(5, 6)
                .lineTo(3, 6).lineTo(3, 7).lineTo(2, 7).close().draw()
            Icon.Pause -> pen.rect(2, 2, 4, 7).rect(5, 2, 7, 7).draw()
            // Unlike the other skins, Next does not reuse Play: a staircase triangle over x 2..5
            // plus a one-cell bar rect(6,3,7,6) to its right.
            Icon.Next -> pen.moveTo(2, 2).lineTo(3, 2)
                .lineTo(3, 3).lineTo(4, 3).lineTo(4, 4)
                .lineTo(5, 4).lineTo(5, 5).lineTo(4, 5)
                .lineTo(4, 6).lineTo(3, 6).lineTo(3, 7)
                .lineTo(2, 7).rect(6, 3, 7, 6).close().draw()
            Icon.Prev -> Pixel.drawAction(Icon.Next, pen.rotate(180f))
            Icon.Repeat -> pen.moveTo(2, 2)
                .lineTo(7, 2).lineTo(7, 4).lineTo(5, 4)
                .lineTo(5, 3).lineTo(3, 3).lineTo(3, 6)
                .lineTo(6, 6).lineTo(6, 5).lineTo(7, 5)
                .lineTo(7, 7).lineTo(2, 7).close().draw()
            Icon.RepeatFile, Icon.Audio -> pen.moveTo(2, 7)
                .lineTo(2, 5).lineTo(4, 5).lineTo(4, 2)
                .lineTo(7, 2).lineTo(7, 3).lineTo(5, 3)
                .lineTo(5, 7).close().draw()
            Icon.RepeatFolder, Icon.Folder -> pen.moveTo(2, 2)
                .lineTo(4, 2).lineTo(4, 3).lineTo(7, 3)
                .lineTo(7, 7).lineTo(2, 7)
                .close().draw()
            Icon.RepeatAll, Icon.Playlists -> pen.rect(2, 4, 5, 7)
                .moveTo(3, 2).lineTo(7, 2).lineTo(7, 6)
                .lineTo(6, 6).lineTo(6, 3).lineTo(3, 3)
                .close().draw()
            Icon.Shuffle -> pen.pixel(2, 2).pixel(3, 3).pixel(4, 4).pixel(3, 5)
                .pixel(2, 6).rect(5, 2, 7, 4)
                .rect(5, 5, 7, 7).close().draw()
            Icon.Sleep -> pen.rect(2, 2, 7, 3)
                .pixel(5, 3).pixel(4, 4).pixel(3, 5)
                .rect(2, 6, 7, 7).close().draw()
            Icon.Equalizer -> pen.rect(2, 5, 3, 7)
                .rect(4, 2, 5, 7)
                .rect(6, 4, 7, 7).close().draw()
            Icon.Lyrics -> pen.moveTo(2, 2).lineTo(7, 2).lineTo(7, 5)
                .lineTo(5, 5).lineTo(5, 6).lineTo(4, 6)
                .lineTo(4, 7).lineTo(3, 7).lineTo(3, 5)
                .lineTo(2, 5).close().draw()
            Icon.Dot -> pen.pixel(4, 4).close().draw()
            Icon.SeekBg -> pen.alpha(0.5f).rect(3, 4, 6, 5).close().draw()
            Icon.SeekFg -> pen.rect(3, 4, 6, 5).close().draw()
            Icon.SeekThumbNormal -> pen.rect(3, 3, 6, 6).close().draw()
            // A half-alpha 5x5 block with the normal 3x3 thumb drawn over it at full alpha after
            // reset().
            Icon.SeekThumbPressed -> pen.alpha(0.5f).rect(2, 2, 7, 7).close().draw().reset().alpha(1f)
                .rect(3, 3, 6, 6).close().draw()
            Icon.Check -> pen.pixel(2, 5).pixel(3, 6).pixel(4, 5)
                .pixel(5, 4).pixel(6, 3).draw()
            Icon.Remove -> pen.pixel(2, 2).pixel(3, 3).pixel(4, 4).pixel(5, 5)
                .pixel(6, 6).pixel(2, 6).pixel(3, 5)
                .pixel(5, 3).pixel(6, 2).draw()
            Icon.Add -> pen.moveTo(2, 4).lineTo(4, 4).lineTo(4, 2).lineTo(5, 2)
                .lineTo(5, 4).lineTo(7, 4).lineTo(7, 5)
                .lineTo(5, 5).lineTo(5, 7).lineTo(4, 7)
                .lineTo(4, 5).lineTo(2, 5).close().draw()
            Icon.Video -> pen.moveTo(2, 2).lineTo(7, 2).lineTo(7, 7)
                .lineTo(2, 7).lineTo(2, 3).lineTo(4, 3)
                .lineTo(4, 6).lineTo(5, 6).lineTo(5, 5)
                .lineTo(6, 5).lineTo(6, 4).lineTo(5, 4)
                .lineTo(5, 3).lineTo(2, 3).close().draw()
            // An 18-unit grid with stroke 2: rect 5..13 is 2.5..6.5 on the 9-grid and the stroke
            // is one cell wide. The outline therefore covers exactly the span 2..7 with no
            // half-covered cells.
            Icon.Image -> pen.scale(1f / 18).stroke(2f).rect(5, 5, 13, 13).draw()
            Icon.File -> pen.moveTo(2, 2).lineTo(2, 7).lineTo(7, 7)
                .lineTo(7, 4).lineTo(5, 4).lineTo(5, 2)
                .close().draw()
                .rect(6, 2, 7, 3).draw()
            Icon.Favorite -> pen.moveTo(2, 3).lineTo(3, 3).lineTo(3, 2)
                .lineTo(4, 2).lineTo(4, 3).lineTo(5, 3)
                .lineTo(5, 2).lineTo(6, 2).lineTo(6, 3)
                .lineTo(7, 3).lineTo(7, 5).lineTo(6, 5)
                .lineTo(6, 6).lineTo(5, 6).lineTo(5, 7)
                .lineTo(4, 7).lineTo(4, 6).lineTo(3, 6)
                .lineTo(3, 5).lineTo(2, 5).close().draw()
            Icon.SdCard -> pen.moveTo(7, 2).lineTo(7, 7)
                .lineTo(2, 7).lineTo(2, 4)
                .lineTo(3, 4).lineTo(3, 3)
                .lineTo(4, 3).lineTo(4, 2)
                .close().draw()
            Icon.Cursor -> pen.rect(3, 3, 6, 6).close().draw()
            // The same half-cell trick: 7..11 on the 18-grid is 3.5..5.5, so the one-cell stroke
            // rings cell 4, spanning 3..6.
            Icon.CursorNext -> pen.scale(1f / 18).stroke(2f).rect(7, 7, 11, 11).draw()
            Icon.ScrollUp -> pen.pixel(2, 5).pixel(3, 4)
                .pixel(4, 3).pixel(5, 4)
                .pixel(6, 5).draw()
            Icon.ScrollDown -> Pixel.drawAction(Icon.ScrollUp, pen.rotate(180f))
            // A three-cell row with a single cell below it at x 4..5; unlisted icons fall to else
            // and draw nothing.
            Icon.DropDown -> pen.moveTo(3, 4).lineTo(6, 4)
                .lineTo(6, 5).lineTo(5, 5)
                .lineTo(5, 6).lineTo(4, 6)
                .lineTo(4, 5).lineTo(3, 5)
                .close().draw()
            else -> Unit
        }
    }),
}

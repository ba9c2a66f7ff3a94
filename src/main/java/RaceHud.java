import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud {

    /**
     * Start-line coordinates in map pixels, one entry per track, indexed by
     * raceTracks[trackIndex]. That index must stay within 0..6, and the same index plus 1 names
     * the track resource files.
     */
    static final short[] startXs = {33, 9, 20, 9, 24, 30, 23};
    static final short[] startYs = {110, 112, 148, 119, 130, 100, 79};
    /**
     * The row is chosen by activeCarIndex and the column by car. Each row is a permutation of 0..3,
     * so the four cars always get four different grid slots.
     */
    static final short[][] slotOrder = {
        {0, 1, 3, 2},
        {3, 0, 2, 1},
        {1, 2, 0, 3},
        {2, 3, 1, 0}
    };
    static int countdown;
    // Sprite-sheet glyph indices for the four-character HUD readouts
    static byte[] digits = {1, 11, 2, 13};
    static boolean suspended = false;
    static boolean interrupted = false;
    byte steerDir = 0;
    int holdCount;
    static Image spriteSheet;
    static Image startFlagImage;
    RevsCanvas game;
    static int markerX, markerY;

    public RaceHud(RevsCanvas game) {
        this.game = game;
    }

    /**
     * File names use the track index plus 1, so index 0 loads /res/track1.dat, .col and .prg. The
     * buffers have fixed sizes of 512 and 2048 bytes.
     */
    void loadAssets() {
        MapRenderer.mapTiles = new byte[512];
        RevsMidlet.readResourceBytes(
                "/res/track" + (game.raceTracks[game.trackIndex] + 1) + ".dat",
                MapRenderer.mapTiles
        );

        MapRenderer.tileFlags = new byte[2048];
        RevsMidlet.readResourceBytes(
                "/res/track" + (game.raceTracks[game.trackIndex] + 1) + ".col",
                MapRenderer.tileFlags
        );

        MapRenderer.tileIds = new byte[2048];
        RevsMidlet.readResourceBytes(
                "/res/track" + (game.raceTracks[game.trackIndex] + 1) + ".prg",
                MapRenderer.tileIds
        );

        spriteSheet = RevsMidlet.loadImage("/res/gfurn.EN.png");
        startFlagImage = RevsMidlet.loadImage("/res/startflag.png");
    }

    /**
     * This also drops the game reference, so this instance can no longer run loadAssets, initRace
     * or paint.
     */
    void releaseAssets() {
        spriteSheet = null;
        startFlagImage = null;
        MapRenderer.pixels = null;
        MapRenderer.mapTiles = null;
        MapRenderer.tileFlags = null;
        MapRenderer.tileIds = null;
        game = null;
        System.gc();
    }

    void initRace() {
        for (int i = 0; i < 4; i++) {
            if (game.gameMode == 2) {
                if (i == game.activeCarIndex) {
                    game.cars[i].visible = true;
                } else {
                    game.cars[i].visible = false;
                }
            } else {
                game.cars[i].visible = true;
                if (i != game.activeCarIndex) {
                    // Opponent drag is raised to at least 2. On raceIndex 3 it is then set to
                    // exactly 4, replacing any higher value.
                    if (game.cars[i].drag < 2) {
                        game.cars[i].drag = 2;
                    }
                    if (game.raceIndex == 3) {
                        game.cars[i].drag = 4;
                    }
                }
            }

            game.cars[i].lastProgressTick = 0;
            game.cars[i].laps = 0;
            game.cars[i].lastCheckpoint = 0;
            game.cars[i].time = 0;
            game.cars[i].newrec = false;
            game.cars[i].position = 0;
            game.cars[i].lastProgress = 0;
            game.cars[i].nitro = 0;

            // Grid slot: column from bit 0, row from bit 1 of the slot order
            game.cars[i].ox = game.cars[i].x = (startXs[game.raceTracks[game.trackIndex]] + 33 - (slotOrder[game.activeCarIndex][i] & 1) * 18) << 8;
            // Positions are fixed point with 8 fractional bits. With baseX 33 and slot 1, x is
            // (33+33-18)<<8 = 12288, which is 48 px. With baseY 110 and slot 2, y is
            // (110+16+26)<<8 = 38912, which is 152 px.
            game.cars[i].oy = game.cars[i].y = (startYs[game.raceTracks[game.trackIndex]] + 16 * (slotOrder[game.activeCarIndex][i] >> 1) + 26) << 8;

            game.cars[i].dir = 0;
            game.cars[i].speed = 0;
            game.cars[i].dx = 0;
            game.cars[i].dy = 0;
        }

        // tick restarts at 0, so the first paint already drops countdown to 4. Decrements
        // fall on frames 0, 16, 32, 48 and 64, and the value 5 is never drawn.
        countdown = 5;
        game.tick = 0;
        game.bonusCount = game.rnd.nextInt();
        game.recordBlink = 0;

        if (game.autoDemoMode) {
            if (game.gameMode == 1) {
                game.cars[game.activeCarIndex].drag = 2;
            }
            // paint leaves the demo race once currentTime is 20000 past this mark.
            game.stateStartTime = game.currentTime;
        }
    }

    /**
     * rightAlign moves x left by 2 px per glyph, so four glyphs move it 8 px. Indices 0..12 are
     * 7x9 cells at sheet x = 7*index, and 14 is a 5-wide cell at x 91. Index 13 and any other
     * value draw nothing but still advance 7 px, so they act as a space.
     */
    void drawDigits(Graphics g, byte[] values, int x, int y, boolean rightAlign) {
        int i;
        if (rightAlign) {
            x -= (values.length << 2) >> 1;
        }

        for (i = 0; i < values.length; i++) {
            if (values[i] < 13) {
                g.setClip(x, y, 7, 9);
                g.drawImage(spriteSheet, x - 7 * values[i], y, 0);
            } else if (values[i] == 14) {
                g.setClip(x, y, 5, 9);
                g.drawImage(spriteSheet, x - 91, y, 0);
            }
            x += 7;
        }
    }

    public void paint(Graphics g) {
        int c;

        // While this flag is set, every paint blanks the screen and hands drawing to the main
        // menu. This class sets the flag but never clears it.
        if (suspended) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            game.prevState = 15;
            game.renderMenu(g);
            return;
        }

        if (game.autoDemoMode) {
            if (game.stateStartTime + 20000L <= game.currentTime) {
                game.autoDemoMode = false;
                game.switchScene((byte) 4);
                return;
            }

            if (game.softkeys[0]
                    || game.softkeys[1]
                    || game.keyLeft
                    || game.keyRight
                    || game.keyUp
                    || game.keyDown
                    || game.keyFire) {
                // Keys are cleared before switching so the same press is not seen again in state
                // 4.
                RevsCanvas.cleanKeys();
                game.autoDemoMode = false;
                game.cars[game.activeCarIndex].lastProgress = -1;
                game.switchScene((byte) 4);
                return;
            }
        }

        // The left soft key sets interrupted and the right one clears it. Both leave through state
        // 10 with the fade.
        if (game.softkeys[0] || game.softkeys[1]) {
            if (game.softkeys[0]) {
                interrupted = true;
            } else {
                interrupted = false;
            }
            RevsCanvas.cleanKeys();
            game.currentOption = 0;
            game.state = 10;
            suspended = true;
            return;
        }

        // Because of short-circuiting, finishTimer only counts up in mode 1 while it is negative.
        // Starting from -28, set by startFinishTimer, state 26 follows 28 frames later.
        if (game.gameMode == 1
                && game.finishTimer < 0
                && ++game.finishTimer == 0) {
            game.switchScene((byte) 26);
            return;
        }

        // Player input applies only after the countdown and outside the demo race.
        if (countdown == 0 && !game.autoDemoMode) {
            if (game.keyLeft) {
                game.cars[game.activeCarIndex].turnLeft();
                holdCount++;
                steerDir = -1;
            } else if (game.keyRight) {
                game.cars[game.activeCarIndex].turnRight();
                holdCount++;
                steerDir = 1;
            } else {
                steerDir = 0;
                holdCount = 0;
            }

            // playerSteerDelay drops from 3 to 2 once a key has been held for the threshold number
            // of frames. Mode 1 uses the current raceIndex's threshold and other modes use level 0.
            // Releasing both keys resets holdCount.
            if (game.gameMode == 1) {
                if (holdCount >= game.steerHoldFrames[game.raceIndex]) {
                    Car.playerSteerDelay = 2;
                } else {
                    Car.playerSteerDelay = 3;
                }
            } else if (holdCount >= game.steerHoldFrames[0]) {
                Car.playerSteerDelay = 2;
            } else {
                Car.playerSteerDelay = 3;
            }
        }

        // All four cars update once the countdown ends, even during the demo race, when player
        // input is ignored.
        if (countdown == 0) {
            for (int i = 0; i < 4; i++) {
                game.cars[i].update();
            }
        }

        g.setClip(0, 0, 128, 128);
        MapRenderer.drawMapView(g, game.cars[game.selectedCarIndex]);

        for (c = 0; c < 4; c++) {
            game.cars[c].paint(g, MapRenderer.scrollX, MapRenderer.scrollY);
        }

        g.setClip(0, 0, 128, 128);
        // The start flag is drawn after the cars, so it covers them.
        g.drawImage(
                startFlagImage,
                startXs[game.raceTracks[game.trackIndex]] - MapRenderer.scrollX,
                startYs[game.raceTracks[game.trackIndex]] - MapRenderer.scrollY,
                0
        );

        // Countdown advances every 16 frames
        if (countdown > 0 && (game.tick & 0xF) == 0) {
            countdown--;
            for (c = 0; c < 4; c++) {
                game.cars[c].gas = true;
            }
        }

        // Only the values 1..4 draw the three 8x8 cells. At 0 and 5 nothing is drawn.
        switch (countdown) {
            case 1:
                g.setClip(50, 9, 8, 8);
                g.drawImage(spriteSheet, 10, 0, 0);
                g.setClip(60, 9, 8, 8);
                g.drawImage(spriteSheet, 20, 0, 0);
                g.setClip(70, 9, 8, 8);
                g.drawImage(spriteSheet, 14, 0, 0);
                break;
            case 2:
                g.setClip(50, 9, 8, 8);
                g.drawImage(spriteSheet, 10, 0, 0);
                g.setClip(60, 9, 8, 8);
                g.drawImage(spriteSheet, 20, 0, 0);
                g.setClip(70, 9, 8, 8);
                g.drawImage(spriteSheet, 22, 0, 0);
                break;
            case 3:
                g.setClip(50, 9, 8, 8);
                g.drawImage(spriteSheet, 10, 0, 0);
                g.setClip(60, 9, 8, 8);
                g.drawImage(spriteSheet, 28, 0, 0);
                g.setClip(70, 9, 8, 8);
                g.drawImage(spriteSheet, 22, 0, 0);
                break;
            case 4:
                g.setClip(50, 9, 8, 8);
                g.drawImage(spriteSheet, 18, 0, 0);
                g.setClip(60, 9, 8, 8);
                g.drawImage(spriteSheet, 28, 0, 0);
                g.setClip(70, 9, 8, 8);
                g.drawImage(spriteSheet, 22, 0, 0);
                break;
        }

        if (game.gameMode == 2) {
            // Shifting right by 8 converts the fixed-point position to pixels, and subtracting 4
            // centres the 8x8 marker. Its frame is tick%4, so tick 6 picks sheet x
            // 16 on the row at sheet y 9.
            markerX = (game.pickupXs[game.raceTracks[game.trackIndex]][game.pickupIndex] >> 8) - MapRenderer.scrollX - 4;
            markerY = (game.pickupYs[game.raceTracks[game.trackIndex]][game.pickupIndex] >> 8) - MapRenderer.scrollY - 4;
            g.setClip(markerX, markerY, 8, 8);
            g.drawImage(spriteSheet, markerX - game.tick % 4 * 8, markerY - 9, 0);

            if (game.cars[game.activeCarIndex].nitro > 0) {
                // Blue is fixed at 0xFF and green is (128 - 4*nitro) & 0xFF, so nitro 8
                // gives 0x0060FF. The bar is 3+nitro wide.
                g.setColor((((128 - (game.cars[game.activeCarIndex].nitro << 2)) & 0xFF) << 8) | 0xFF);
                g.setClip(44, 119, 66, 8);
                g.fillRect(46, 121, 3 + game.cars[game.activeCarIndex].nitro, 4);
                g.setColor(0xFFFFFF);
                g.drawRect(44, 119, 38, 7);
            }

            // The lap time is shown when there is no best time or the lap has reached 40;
            // otherwise the best time is shown. For example, 357 becomes 3, 5, separator, 7. The
            // separator is glyph 12 for language 0 and 14 otherwise.
            if (game.cars[game.activeCarIndex].best <= 0
                    || game.cars[game.activeCarIndex].time >= 40) {
                digits[0] = (byte) (game.cars[game.activeCarIndex].time / 100);
                digits[1] = (byte) (game.cars[game.activeCarIndex].time / 10 % 10);
                if (Messages.language == 0) {
                    digits[2] = 12;
                } else {
                    digits[2] = 14;
                }
                digits[3] = (byte) (game.cars[game.activeCarIndex].time % 10);
            } else {
                digits[0] = (byte) (game.cars[game.activeCarIndex].best / 100);
                digits[1] = (byte) (game.cars[game.activeCarIndex].best / 10 % 10);
                if (Messages.language == 0) {
                    digits[2] = 12;
                } else {
                    digits[2] = 14;
                }
                digits[3] = (byte) (game.cars[game.activeCarIndex].best % 10);
            }

            drawDigits(g, digits, 2, 1, false);

            // While the timer runs, the record time blinks
            if (game.recordBlink > 0) {
                game.recordBlink--;
                // recordBlink drops by one per frame, and the record shows while (recordBlink & 7)
                // >= 4, giving 4 frames on and 4 off.
                if ((game.recordBlink & 7) >= 4) {
                    digits[0] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] / 100);
                    digits[1] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] / 10 % 10);
                    if (Messages.language == 0) {
                        digits[2] = 12;
                    } else {
                        digits[2] = 14;
                    }
                    digits[3] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] % 10);
                    drawDigits(g, digits, 98, 1, false);
                }
            } else {
                digits[0] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] / 100);
                digits[1] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] / 10 % 10);
                if (Messages.language == 0) {
                    digits[2] = 12;
                } else {
                    digits[2] = 14;
                }
                digits[3] = (byte) (game.recordTimes[game.raceTracks[game.trackIndex]] % 10);
                drawDigits(g, digits, 98, 1, false);
            }
        } else {
            markerX = (game.pickupXs[game.raceTracks[game.trackIndex]][game.pickupIndex] >> 8) - MapRenderer.scrollX - 8;
            markerY = (game.pickupYs[game.raceTracks[game.trackIndex]][game.pickupIndex] >> 8) - MapRenderer.scrollY - 9;
            g.setClip(markerX, markerY, 11, 11);
            // The 11x11 marker frames start at sheet x 143 and are spaced 11 px apart.
            g.drawImage(spriteSheet, markerX - game.tick % 4 * 11 - 143, markerY, 0);

            for (c = 0; c < 4; c++) {
                if (game.cars[c].nitro > 0) {
                    int carX = game.bonusXs[c] - MapRenderer.scrollX - 8;
                    int carY = game.bonusYs[c] - MapRenderer.scrollY;

                    g.setClip(
                            carX,
                            carY + (game.cars[c].nitro << 1) - 32 - 9,
                            16,
                            9
                    );

                    // bonusCount is seeded in initRace and counts the pickups, so the flame cell
                    // shows the 20 or 50 that Car awarded for the last one. The flame's y moves 2 px
                    // per unit of nitro.
                    if (game.bonusValues[game.bonusCount & 7] == 20) {
                        g.drawImage(
                                spriteSheet,
                                game.bonusXs[c] - MapRenderer.scrollX - 96 - 8,
                                game.bonusYs[c] - MapRenderer.scrollY + (game.cars[c].nitro << 1) - 32 - 9,
                                0
                        );
                    } else {
                        g.drawImage(
                                spriteSheet,
                                game.bonusXs[c] - MapRenderer.scrollX - 112 - 8,
                                game.bonusYs[c] - MapRenderer.scrollY + (game.cars[c].nitro << 1) - 32 - 9,
                                0
                        );
                    }
                }
            }

            // Laps 0..2 are shown as laps+1 followed by glyphs 11 and 3, with 13 as a
            // blank. The readout is hidden from 3 on.
            if (game.cars[game.activeCarIndex].laps < 3) {
                digits[0] = (byte) (game.cars[game.activeCarIndex].laps + 1);
                digits[1] = 11;
                digits[2] = 3;
                digits[3] = 13;
                drawDigits(g, digits, 2, 2, false);
            }

            // position holds the value from rankCars. An opponent with a higher value than the
            // player gets speedBonus -1, other opponents get 2, and the player gets 0.
            rankCars(false);
            for (int i = 0; i < 4; i++) {
                if (i == game.activeCarIndex) {
                    game.cars[i].speedBonus = 0;
                } else {
                    if (game.cars[i].position > game.cars[game.activeCarIndex].position) {
                        game.cars[i].speedBonus = -1;
                    } else {
                        game.cars[i].speedBonus = 2;
                    }
                }
            }

            // The sheet x is (4-rank)*18+64, so rank 4 uses 64 and rank 1 uses 118. While
            // finishTimer is negative, the icon is hidden on 4 of every 8 frames.
            g.setClip(112, 1, 18, 11);
            if (game.finishTimer < 0
                    && (game.tick & 7) < 4) {
                g.setClip(0, 0, 0, 0);
            }
            g.drawImage(
                    spriteSheet,
                    112 - (4 - game.cars[game.activeCarIndex].position) * 18 - 64,
                    -8,
                    0
            );
        }

        // The counter is incremented after every use above, so the countdown check saw the old
        // value.
        game.tick++;
        if (game.autoDemoMode) {
            // The prompt blinks, 4 frames on and 4 off.
            if ((game.tick & 4) != 0) {
                g.setClip(54, 115, 21, 9);
                g.drawImage(spriteSheet, -138, 115, 0);
            }
        } else {
            g.setClip(2, 118, 30, 9);
            g.drawImage(spriteSheet, -211, 118, 0);
            // The width of the right soft key label depends on the language
            markerX = 22;
            switch (Messages.language) {
                case 1:
                    markerX = 32;
                    break;
                case 2:
                    markerX = 33;
                    break;
                case 3:
                    markerX = 36;
                    break;
                case 4:
                    markerX = 27;
                    break;
            }

            // The label is taken from sheet x 192 on the row at sheet y 9. Language 1 clips from x
            // 96 with width 32.
            g.setClip(128 - markerX, 118, markerX, 9);
            g.drawImage(spriteSheet, 128 - markerX - 192, 109, 0);
        }
    }

    static void startFinishTimer() {
        // finishTimer and cars are static, so game.finishTimer is this same field. While it is
        // nonzero, rankCars(false) leaves the stored ranks unchanged.
        RevsCanvas.finishTimer = -28;
        rankCars(true);
    }

    /**
     * rank is 1 plus the number of cars this one is ahead of, so the leader gets the highest
     * value. Cars that are fully tied get equal values, and a car never counts against itself.
     */
    static void rankCars(boolean force) {
        for (int i = 0; i < 4; i++) {
            int rank = 1;
            for (int j = 0; j < 4; j++) {
                if (RevsCanvas.cars[i].laps > RevsCanvas.cars[j].laps) {
                    rank++;
                }

                if (RevsCanvas.cars[i].laps == RevsCanvas.cars[j].laps) {
                    // On the same lap, a larger lastProgress wins, and on an equal lastProgress a
                    // smaller lastProgressTick wins. Either case requires lastCheckpoint to be no
                    // lower.
                    if (RevsCanvas.cars[i].lastProgress > RevsCanvas.cars[j].lastProgress
                            && RevsCanvas.cars[i].lastCheckpoint >= RevsCanvas.cars[j].lastCheckpoint) {
                        rank++;
                    }

                    if (RevsCanvas.cars[i].lastProgress == RevsCanvas.cars[j].lastProgress
                            && RevsCanvas.cars[i].lastCheckpoint >= RevsCanvas.cars[j].lastCheckpoint
                            && RevsCanvas.cars[i].lastProgressTick < RevsCanvas.cars[j].lastProgressTick) {
                        rank++;
                    }
                }
            }

            // The value is capped at 4, matching the four icon cells.
            if (rank > 4) {
                rank = 4;
            }

            if (force || RevsCanvas.finishTimer == 0) {
                RevsCanvas.cars[i].position = rank;
            }
        }
    }
}

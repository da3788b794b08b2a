/*
 * Runs the menu side of a game with four events and hands play to an event scene. Each showX
 * method rebuilds the widget tree in panel through setupScreen and records a screenId, and
 * handleMenuKey uses that id to decide where each key leads. update and paint share two small
 * state machines, nextSceneId and transitionPhase, so that paint draws a message for one frame
 * before an event starts or before the state is written. Scores, medals and records live partly in
 * fields and partly as text in the shared memory buffer. saveState and loadState copy both through
 * saveBuffer to and from a record store.
 */
package fensaro;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the current screen's widgets, the player roster, each slot's event score and the packed
 * tournament medal counts. While an event is playing, update, paint and the key handlers are
 * passed to activeScene.
 */
public final class GameScreen
    implements fensaro.mengine.Scene
{

    /**
     * All setup runs in init, so a new instance always opens on the splash screen.
     */
    public GameScreen()
    {
        init();
    }

    private void init()
    {
        // The text memory is allocated and filled from the menu resource only once. Later
        // instances reuse it together with any records already written into it.
        if(fensaro.mengine.GameCanvas.memory == null)
        {
            fensaro.mengine.GameCanvas.allocMemory(12361);
            fensaro.mengine.BitmapFont.loadResource("/menu.bin", fensaro.mengine.GameCanvas.memory, true);
        }
        // The font data is read from the start of the loaded memory. The image cache is cleared
        // first, so each font image loads fresh into its slot: 0, 2 and then 1.
        byte fontData[] = fensaro.mengine.GameCanvas.getMemoryAt(0);
        releaseImages();
        fensaro.mengine.BitmapFont.setFontResources(loadImage(0, "/F1.png"), fontData, 0x2d13, 0);
        fensaro.mengine.BitmapFont.setFontResources(loadImage(2, "/F7.png"), fontData, 0x2f01, 2);
        fensaro.mengine.BitmapFont.setFontResources(loadImage(1, "/F6.png"), fontData, 0x2dc6, 1);
        // Sounds are loaded before the screen is built, so the theme id exists when showMainMenu
        // or the language screen starts it.
        loadSounds();
        playerCount = 0;
        // This generator drives only the generated opponent scores. The figure fidget uses the
        // shared BitmapFont.random.
        random = new Random(System.currentTimeMillis());
        eventScores = new int[8];
        medalCounts = new int[8];
        nextSceneId = 0;
        language = 0;
        transitionPhase = 0;
        // Screen size is read once into static fields, which the static panel builders at the end
        // of the class also use.
        screenHeight = fensaro.mengine.GameCanvas.getScreenHeight();
        screenWidth = fensaro.mengine.GameCanvas.getScreenWidth();
        recordShown = false;
        // Default records are written into the record entries on every construction. They stand
        // until the first title frame in update restores the saved store over them.
        int medalRecord = getEntryOffset(39);
        int event0Record = getEntryOffset(40);
        int event2Record = getEntryOffset(42);
        int event1Record = getEntryOffset(41);
        int event3Record = getEntryOffset(43);
        // The medal record is two shorts, high then low, so the seeded pair packs as one gold
        // (bits 16–23) and one bronze (bits 0–7).
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, medalRecord, (short)1);
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, medalRecord + 2, (short)1);
        // Timed records are held in units of 10 ms, so 5300 means 53,000 ms, which formatTime
        // shows as minute 0, 53 seconds and 0 tenths.
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, event0Record, (short)5300);
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, event2Record, (short)48);
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, event1Record, (short)3200);
        fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, event3Record, (short)4700);
        // saveBuffer is the fixed-size image of the single save record. It starts zeroed, and
        // loadState(false) parses whatever it holds at the time.
        saveBuffer = new byte[238];
        showSplash();
    }

    private void loadSounds()
    {
        // The slots are set up before any load. Each returned id is kept in a public static field,
        // and playSound takes such an id.
        fensaro.mengine.SoundManager.initSlots(slotCount);
        menuSoundId = fensaro.mengine.SoundManager.load("/Theme", 0, 1, true);
        danceSoundId = fensaro.mengine.SoundManager.load("/German_Dance", 0, 1, true);
        happySoundId = fensaro.mengine.SoundManager.load("/Happy", 0, 1, true);
        sadSoundId = fensaro.mengine.SoundManager.load("/Sad", 0, 1, true);
        pos1SoundId = fensaro.mengine.SoundManager.load("/Pos1", 0, 1, true);
        neg1SoundId = fensaro.mengine.SoundManager.load("/Neg1", 0, 1, true);
        readySoundId = fensaro.mengine.SoundManager.load("/Ready_set", 0, 1, true);
        goSoundId = fensaro.mengine.SoundManager.load("/Go", 0, 1, true);
    }

    public boolean update()
    {
        // paint turns a start request into nextSceneId 2. Here the scene for currentLevel is
        // built, and level 2 receives the weight chosen on the weight screen.
        if(nextSceneId == 2)
        {
            switch(currentLevel)
            {
            case 0:
                activeScene = new RunnerScene();
                break;

            case 1:
                activeScene = new NumberScene();
                break;

            case 2:
                activeScene = new GaugeScreen(liftWeight);
                break;

            case 3:
                activeScene = new RunnerScene2();
                break;

            default:
                break;
            }
            // medalRecordPlayer is cleared, and showStandings sets it again only if this event
            // produces a new medal record.
            backToMenu = false;
            medalRecordPlayer = -1;
            nextSceneId = 0;
        }
        // score stays -1 and sceneFinished stays false unless the scene ends during this frame.
        boolean sceneFinished = false;
        boolean quit = false;
        int score = -1;
        if(activeScene != null)
        {
            // A scene signals its end by returning false from update. Its quit flag and score are
            // read before the reference is dropped.
            if(!activeScene.update())
            {
                quit = activeScene.hasQuit();
                score = activeScene.getScore();
                sceneFinished = true;
                activeScene = null;
            }
        } else
        if(nextSceneId == 0 && transitionPhase == 0)
        {
            // Menu widgets update only when no scene is running and no start or save transition is
            // pending. panel is null from the start message until the scene ends.
            panel.update();
            if(pauseOverlay != null)
                pauseOverlay.update();
            // On the first frame of the title screen the record store is read, which restores
            // records, language and sound. The buffer is then rebuilt from the current state, so
            // later loadState(false) calls parse a complete image even when no store existed.
            // loadState overwrote screenId, so it is set back.
            if(screenId == 1 && timerStart == -1L)
            {
                loadState(true);
                saveState(false, false);
                screenId = 1;
            }
            // A timerStart of -1 means the timer is idle. This frame starts it, and the 2000 ms
            // and 200 ms checks below measure from it.
            if(timerStart == -1L)
                timerStart = fensaro.mengine.GameCanvas.lastFrameTime;
            else
            if(screenId == 0 && fensaro.mengine.GameCanvas.lastFrameTime - timerStart > 2000L)
                showTitle();
            else
            if(screenId == 1 && fensaro.mengine.GameCanvas.lastFrameTime - timerStart > 2000L)
            {
                // Two seconds on the title screen lead to the language list, with the restored
                // language highlighted.
                showLanguages();
                listPanel.setSelected(language);
            } else
            if(screenId != 1 && figureA != null)
                switch(screenId)
                {
                // These screens skip the fidget. They are the same screens for which setupScreen
                // leaves out the front image.
                case 5:
                case 11:
                case 12:
                case 15:
                case 17:
                case 19:
                case 20:
                case 21:
                    break;

                default:
                    // the figures fidget at random every 200 ms
                    if(fensaro.mengine.GameCanvas.lastFrameTime - timerStart > 200L)
                    {
                        // Resetting the timer makes the next frame start a new 200 ms wait.
                        timerStart = -1L;
                        // Figure A is re-picked on roughly a 1-in-11 chance, and also whenever it
                        // shows frame 4, its highest pick.
                        if(fensaro.mengine.BitmapFont.random.nextInt() % 11 == 0 || figureA.getFrame() == 4)
                        {
                            // abs(nextInt() % 3) is 0, 1 or 2, so frame is -4, 0 or 4. Figures B,
                            // C and D add 1, 2 and 3 to that value to pick their own frames.
                            int frame = (Math.abs(fensaro.mengine.BitmapFont.random.nextInt() % 3) - 1) * 4;
                            figureA.setFrame(frame);
                        }
                        if(fensaro.mengine.BitmapFont.random.nextInt() % 11 == 0)
                        {
                            int frame = (Math.abs(fensaro.mengine.BitmapFont.random.nextInt() % 3) - 1) * 4;
                            figureB.setFrame(frame + 1);
                        }
                        if(fensaro.mengine.BitmapFont.random.nextInt() % 11 == 0)
                        {
                            int frame = (Math.abs(fensaro.mengine.BitmapFont.random.nextInt() % 3) - 1) * 4;
                            figureC.setFrame(frame + 2);
                        }
                        // Figure D is likewise re-picked whenever it shows frame 7, the highest
                        // value its own formula gives.
                        if(fensaro.mengine.BitmapFont.random.nextInt() % 11 == 0 || figureD.getFrame() == 7)
                        {
                            int frame = (Math.abs(fensaro.mengine.BitmapFont.random.nextInt() % 3) - 1) * 4;
                            figureD.setFrame(frame + 3);
                        }
                    }
                    break;
                }
        }
        // This is the second half of a save. paint has already drawn the saving message once, so
        // the write happens while it is on screen. Outside a tournament only the records part of
        // the buffer is refreshed, and the buffer's tail keeps the last full state.
        if(transitionPhase == 2)
        {
            saveState(true, !tournamentMode);
            stateSaved = true;
            transitionPhase = 0;
        }
        // Returning from a scene frees the scene's sounds and restarts the menu theme from the
        // beginning.
        if(sceneFinished)
        {
            fensaro.mengine.SoundManager.releaseAll();
            fensaro.mengine.SoundManager.rewind(menuSoundId);
            fensaro.mengine.SoundManager.play(menuSoundId, 1);
            // Quitting returns to the main menu with the current mode highlighted: item 1 for a
            // tournament, item 0 for free play.
            if(quit)
            {
                backToMenu = true;
                if(tournamentMode)
                    recordShown = false;
                releaseImages();
                showMainMenu();
                listPanel.setSelected(tournamentMode ? 1 : 0);
            } else
            {
                // eventPlayed changes the labels and back-key targets on the level list and level
                // intro.
                eventPlayed = true;
                recordShown = false;
                // The finished player's score is stored before the opponents are generated. If
                // this player is the first active one, generateScores clears every other slot.
                eventScores[currentPlayer] = score;
                generateEventScores();
                boolean newRecord = false;
                // Each successful updateRecord raises the stored record, so a later player must
                // beat the new value. newRecord ends up telling whether the last player to set the
                // record is an entered player.
                for(int player = 0; player < 8; player++)
                    if(updateRecord(player, false))
                        newRecord = player < playerCount;

                // With stateSaved false, the next record or standings screen schedules a save.
                stateSaved = false;
                releaseImages();
                if(newRecord)
                    showRecord(true);
                else
                    showStandings(true);
            }
        }
        // On exit the last buffered state is restored and written out, so the store keeps the
        // buffer as of the last checkpoint rather than the screen that is open.
        if(exitRequested)
        {
            loadState(false);
            saveState(true, false);
            fensaro.mengine.SoundManager.stop(menuSoundId);
            return false;
        } else
        {
            return true;
        }
    }

    public void paint(Graphics g)
    {
        if(activeScene != null)
        {
            activeScene.render(g);
            return;
        }
        // Nothing is drawn while a scene is being built or a save is being written, because panel
        // may already be released.
        if(nextSceneId == 2 || transitionPhase == 2)
            return;
        panel.paint(g);
        // A start or save request shows a message bar for exactly one paint. After it the screen
        // is released and nextSceneId becomes 2, or transitionPhase becomes 2, and update
        // completes the step.
        if(nextSceneId == 1 || transitionPhase == 1)
        {
            Widget message = new Widget();
            if(nextSceneId == 1)
                message.setText(113, 0, 0, 0);
            else
                message.setText(114, 0, 0, 0);
            message.centerX(0, screenWidth);
            message.centerY(0, screenHeight);
            Widget border = new Widget();
            // A black bar one pixel larger on every side sits behind the blue fill and forms a
            // one-pixel border.
            border.setFillRect(-1, message.getY() - 2, screenWidth + 2, message.getHeight() + 4, 0, 0, 0);
            border.paint(g);
            Widget background = new Widget();
            background.setFillRect(0, message.getY() - 1, screenWidth, message.getHeight() + 2, 62, 180, 254);
            background.paint(g);
            message.paint(g);
            if(nextSceneId == 1)
            {
                // Widgets, cached images and sounds are freed here, before update builds the event
                // scene on the next frame.
                releaseScreen();
                fensaro.mengine.SoundManager.stop(menuSoundId);
                fensaro.mengine.SoundManager.releaseAll();
                nextSceneId = 2;
            } else
            {
                transitionPhase = 2;
            }
        }
        // The pause overlay is built once and kept until processKeys clears it with the next key.
        if(paused)
        {
            if(pauseOverlay == null)
            {
                pauseOverlay = new Widget();
                pauseOverlay.makeGroup();
                Widget message = new Widget();
                message.setTextFull(127, 0, 0, 0, screenWidth, false);
                message.centerX(0, screenWidth);
                message.centerY(0, screenHeight);
                Widget border = new Widget();
                border.setFillRect(-1, message.getY() - 2, screenWidth + 2, message.getHeight() + 4, 0, 0, 0);
                Widget background = new Widget();
                background.setFillRect(0, message.getY() - 1, screenWidth, message.getHeight() + 2, 62, 180, 254);
                pauseOverlay.add(border);
                pauseOverlay.add(background);
                pauseOverlay.add(message);
            }
            pauseOverlay.paint(g);
        }
        // On the language screen the soft keys are rebuilt whenever they are null, and language is
        // read from the highlighted item first. Their text ids are above 52, so their labels come
        // from the highlighted language's entries.
        if(screenId == 3)
        {
            if(rightSoftKey == null)
            {
                language = listPanel.getSelected();
                rightSoftKey = new Widget();
                leftSoftKey = new Widget();
                rightSoftKey.setButton(false, 55);
                leftSoftKey.setButton(true, 75);
            }
            rightSoftKey.paintSoftKey(g);
            leftSoftKey.paintSoftKey(g);
        } else
        if(screenId != 0 && screenId != 1)
        {
            // On name entry the confirm key exists only while hasEnteredName is true. Setting its
            // text to -1 before dropping it clears the drawn label.
            if(screenId == 8)
            {
                if(hasEnteredName())
                {
                    if(rightSoftKey == null)
                    {
                        rightSoftKey = new Widget();
                        rightSoftKey.setButton(false, 59);
                    }
                    rightSoftKey.paintSoftKey(g);
                } else
                {
                    if(rightSoftKey != null)
                        rightSoftKey.setButton(false, -1);
                    rightSoftKey = null;
                }
            }
        } else
        {
            // The splash and title screens show only the left soft key.
            if(leftSoftKey == null)
            {
                leftSoftKey = new Widget();
                leftSoftKey.setButton(true, 75);
            }
            leftSoftKey.paintSoftKey(g);
        }
    }

    private boolean hasEnteredName()
    {
        if(screenId == 8)
        {
            // A name counts only if some byte differs from 32. An empty string, or one made only
            // of byte 32, keeps the confirm key hidden and blocks select.
            int length = fensaro.mengine.BitmapFont.getStringLength(fensaro.mengine.GameCanvas.memory, nameEntryOffset);
            if(length < 1)
                return false;
            for(int i = 0; i < length; i++)
                if(fensaro.mengine.GameCanvas.memory[nameEntryOffset + i] != 32)
                    return true;

            return false;
        } else
        {
            return false;
        }
    }

    public void paintSprite(Graphics g, fensaro.mengine.SpriteSheet sprite)
    {
    }

    /**
     * Resources are loaded in init and released around scene starts, so load and unload do
     * nothing.
     */
    public void load()
    {
    }

    public void unload()
    {
    }

    public void show()
    {
        // Resumes the loop of the shared game canvas. A running scene is told to pause, so it
        // comes back in its own paused state.
        SouthParkVodafone.gameCanvas.setSuspended(false, true);
        if(activeScene != null)
            activeScene.pause();
    }

    public void hide()
    {
        // Suspends the shared canvas loop while the screen is hidden.
        SouthParkVodafone.gameCanvas.setSuspended(true, true);
    }

    /**
     * GameCanvas passes true when the loop is suspended, by pauseApp or by hideNotify: a running
     * event pauses, and the menus stop their music behind the press-any-key overlay.
     */
    public void setFocus(boolean focus)
    {
        // Only the true case does anything. false returns at once.
        if(!focus)
            return;
        if(activeScene != null)
        {
            activeScene.pause();
        } else
        {
            // On a menu, paused makes paint draw the overlay, and the next key is used only to
            // dismiss it.
            paused = true;
            fensaro.mengine.SoundManager.stop(menuSoundId);
        }
    }

    public void move(int x, int y)
    {
        // The pad direction is held in Widget and is only passed on once a panel exists.
        if(panel != null)
            Widget.setPadDirection(x, y);
    }

    public void handleKey(int key, boolean pressed)
    {
    }

    public void processKeys(int keys[])
    {
        // Keys are ignored while a start or save transition is pending, so no screen change can
        // slip in between the message frame and its follow-up in update.
        if(nextSceneId != 0 || transitionPhase != 0)
            return;
        if(activeScene != null)
        {
            activeScene.handleKeys(keys);
            return;
        }
        // The array is read until its end or until an entry of 0.
        for(int i = 0; i < keys.length && keys[i] != 0; i++)
            if(paused)
            {
                // While paused, any key only dismisses the overlay and is not passed on.
                paused = false;
                pauseOverlay = null;
            } else
            if(panel != null && !panel.handleKey(keys[i]))
            {
                handleMenuKey(keys[i]);
            } else
            if(screenId == 3 && (keys[i] == 1 || keys[i] == 2))
            {
                rightSoftKey = null;
                leftSoftKey = null;
            }

    }

    private void handleMenuKey(int key)
    {
        // Three key codes count as select and three as back. Any other code is neither, and only
        // the language screen acts on some of those.
        boolean selectKey = key == 65536 || key == 512 || key == 2097152;
        boolean backKey = false;
        if(!selectKey)
            backKey = key == 4194304 || key == 16777216 || key == 8388608;
        // The switch uses the screen id that the last showX call set through setupScreen.
        switch(screenId)
        {
        case 0:
            if(selectKey)
                showTitle();
            else
            if(backKey)
                showExitQuestion();
            break;

        case 1:
            if(selectKey)
            {
                rightSoftKey = null;
                showLanguages();
                listPanel.setSelected(language);
            } else
            if(backKey && timerStart != -1L)
                showExitQuestion();
            break;

        // On the exit question, select ends the app on the next update. Back returns to the screen
        // saved in exitReturnScreen and keeps the list selection where that screen has one.
        case 2:
            if(selectKey)
                exitRequested = true;
            else
            if(backKey)
                switch(exitReturnScreen)
                {
                case 0:
                    showTitle();
                    break;

                case 1:
                    rightSoftKey = null;
                    showLanguages();
                    listPanel.setSelected(language);
                    break;

                case 3:
                {
                    int selected = listPanel.getSelected();
                    showLanguages();
                    listPanel.setSelected(selected);
                    break;
                }

                case 4:
                {
                    int selected = listPanel.getSelected();
                    showMainMenu();
                    listPanel.setSelected(selected);
                    break;
                }

                default:
                    break;
                }
            break;

        case 3:
            if(selectKey)
            {
                // Choosing a language copies the language and records into the buffer without
                // writing the store, then opens the menu and starts the theme.
                language = listPanel.getSelected();
                saveState(false, true);
                showMainMenu();
                fensaro.mengine.SoundManager.play(menuSoundId, 0);
            } else
            if(backKey)
            {
                language = listPanel.getSelected();
                showExitQuestion();
            } else
            if(key == 2 || key == 4096 || key == 1 || key == 64)
            {
                language = listPanel.getSelected();
            }
            break;

        case 4:
            if(selectKey)
            {
                switch(listPanel.getSelected())
                {
                case 0:
                    // Free play always starts by asking for the player count.
                    tournamentMode = false;
                    showPlayerCount();
                    break;

                case 1:
                    tournamentMode = true;
                    // A tournament restores the buffered state. A playerCount of 0 there means
                    // that no tournament is held, so medals are cleared and a new one starts.
                    loadState(false);
                    if(playerCount == 0)
                    {
                        resetMedals();
                        showPlayerCount();
                    } else
                    {
                        showContinueOrNew();
                    }
                    break;

                case 2:
                    showHighScores();
                    break;

                case 3:
                {
                    // The new sound flag is applied on top of the restored buffer and buffered
                    // again, so the next write to the store keeps it.
                    boolean soundEnabled = !fensaro.mengine.SoundManager.enabled;
                    loadState(false);
                    fensaro.mengine.SoundManager.enabled = soundEnabled;
                    saveState(false, false);
                    if(!fensaro.mengine.SoundManager.enabled)
                        fensaro.mengine.SoundManager.stop(menuSoundId);
                    else
                        fensaro.mengine.SoundManager.play(menuSoundId, 0);
                    // The menu is rebuilt to relabel the sound item. The old scroll top and
                    // horizontal position are carried over, corrected by half the change in list
                    // width, so the list does not jump.
                    int topIndex = listPanel.firstVisibleIndex;
                    int offsetX = listPanel.getOffsetX();
                    int width = listPanel.getWidth();
                    showMainMenu();
                    listPanel.setSelected(3);
                    listPanel.firstVisibleIndex = topIndex;
                    listPanel.setOffsetX((offsetX - listPanel.getOffsetX()) + (width - listPanel.getWidth()) / 2);
                    break;
                }

                case 4:
                    showHelp();
                    break;

                case 5:
                    showExitQuestion();
                    break;

                default:
                    break;
                }
            } else
            if(backKey)
                showExitQuestion();
            break;

        case 5:
            if(backKey)
            {
                showMainMenu();
                listPanel.setSelected(2);
            }
            break;

        case 6:
            if(selectKey)
            {
                // loadState undoes the changes showContinueOrNew made to the round state while it
                // picked its label.
                loadState(false);
                if(listPanel.getSelected() == 0)
                {
                    // the restored state decides where the game continues
                    switch(screenId)
                    {
                    case 11:
                        backToMenu = true;
                        showLevelIntro();
                        break;

                    case 14:
                        showRecord(true);
                        break;

                    case 15:
                        backToMenu = true;
                        // Resuming from the standings repeats the select step of the standings
                        // screen.
                        advanceRound(true);
                        if(roundStep == 3)
                        {
                            currentLevel = adjacentLevel(true);
                            if(currentLevel != -1)
                            {
                                roundStep = 0;
                                currentPlayer = 0;
                                showLevelIntro();
                            } else
                            {
                                showMedalTable();
                            }
                        } else
                        if(currentPlayer != -1)
                        {
                            showGameBoard();
                        } else
                        {
                            clearActiveScores();
                            generateEventScores();
                            showStandings(true);
                        }
                        break;

                    default:
                        break;
                    }
                } else
                {
                    // A new tournament clears the medals and asks for the roster again.
                    resetMedals();
                    showPlayerCount();
                }
            } else
            if(backKey)
            {
                showMainMenu();
                listPanel.setSelected(1);
            }
            break;

        case 7:
            if(selectKey)
            {
                // List index 0 means one player, so the count is the index plus 1.
                playerCount = listPanel.getSelected() + 1;
                currentPlayer = 0;
                showNameEntry();
            } else
            if(backKey)
            {
                // In a tournament, back from the player count goes to continue-or-new only if a
                // held tournament exists.
                if(tournamentMode)
                {
                    loadState(false);
                    if(playerCount == 0)
                    {
                        showMainMenu();
                        listPanel.setSelected(1);
                    } else
                    {
                        showContinueOrNew();
                    }
                } else
                {
                    showMainMenu();
                    listPanel.setSelected(0);
                }
            }
            break;

        case 8:
            if(selectKey)
            {
                if(hasEnteredName())
                {
                    // The name is accepted and the next player's entry follows. After the last
                    // player, a tournament starts at level 0 and free play opens the level list.
                    currentPlayer++;
                    if(currentPlayer == playerCount)
                    {
                        eventPlayed = false;
                        if(tournamentMode)
                        {
                            currentPlayer = 0;
                            roundStep = 0;
                            currentLevel = 0;
                            backToMenu = true;
                            showLevelIntro();
                            // This starts the save transition: the next paint shows the message
                            // and the update after it writes the store.
                            transitionPhase = 1;
                        } else
                        {
                            showLevelList();
                        }
                    } else
                    {
                        showNameEntry();
                    }
                }
            } else
            if(backKey)
            {
                rightSoftKey = null;
                // Back from the first name returns to the player count. Otherwise it returns to
                // the previous player's name.
                if(currentPlayer == 0)
                {
                    showPlayerCount();
                } else
                {
                    currentPlayer--;
                    showNameEntry();
                }
            }
            break;

        case 10:
            if(selectKey)
            {
                // Free play plays one chosen event. Medals are cleared, and play starts with
                // player 0 at step 0, which makes showGameBoard set up the active mask and round
                // step.
                currentLevel = listPanel.getSelected();
                resetMedals();
                currentPlayer = 0;
                roundStep = 0;
                showLevelIntro();
                rightSoftKey = null;
            } else
            if(backKey)
                if(eventPlayed)
                {
                    showMainMenu();
                } else
                {
                    currentPlayer--;
                    showNameEntry();
                    rightSoftKey = null;
                }
            break;

        case 11:
            if(selectKey)
            {
                showGameBoard();
            } else
            if(backKey)
                if(tournamentMode)
                {
                    // In a tournament, back from an intro after play goes to the previous level's
                    // medal table, with that level marked finished at step 3.
                    if(eventPlayed)
                    {
                        currentLevel = adjacentLevel(false);
                        roundStep = 3;
                        showMedalTable();
                    } else
                    if(backToMenu)
                    {
                        showMainMenu();
                        listPanel.setSelected(1);
                    } else
                    {
                        currentPlayer = playerCount - 1;
                        showNameEntry();
                    }
                } else
                {
                    // Free play returns to the level list with currentPlayer at playerCount, the
                    // same state that name entry leaves.
                    currentPlayer = playerCount;
                    showLevelList();
                    listPanel.setSelected(currentLevel);
                }
            break;

        case 12:
            if(selectKey)
            {
                // Level 2 asks for a weight first. The other levels request the scene start, which
                // paint carries out.
                if(currentLevel == 2)
                    showWeightChoice();
                else
                    nextSceneId = 1;
            } else
            if(backKey)
            {
                // Back undoes eliminations from the last standings and steps to the previous
                // player or round. At the very first turn it returns to the intro instead.
                activePlayers = savedActivePlayers;
                if(roundStep == initialRoundStep && currentPlayer == 0)
                {
                    roundStep = 0;
                    showLevelIntro();
                } else
                {
                    advanceRound(false);
                    showStandings(false);
                }
            }
            break;

        case 13:
            if(selectKey)
            {
                // The chosen value is kept for the level-2 scene that update builds.
                liftWeight = listPanel.getValue();
                nextSceneId = 1;
            } else
            if(backKey)
                showGameBoard();
            break;

        case 14:
            if(selectKey)
            {
                // Coming from a game, stateSaved is cleared so the standings schedule their own
                // save. Coming from the menu it is set, so no save happens.
                stateSaved = !recordFromGame;
                showStandings(recordFromGame);
            } else
            if(backKey)
            {
                showMainMenu();
                listPanel.setSelected(tournamentMode ? 1 : 0);
            }
            break;

        case 15:
            if(selectKey)
            {
                // Select moves to the next entered player or round. Step 3 ends the event: a
                // tournament shows the medal record if one was set, or else the medal table, while
                // free play returns to the level list. A currentPlayer of -1 means no entered
                // player is active, so the remaining scores are generated at once and the
                // standings shown again.
                advanceRound(true);
                if(roundStep == 3)
                {
                    if(tournamentMode)
                    {
                        if(medalRecordPlayer != -1)
                            showMedalRecord();
                        else
                            showMedalTable();
                    } else
                    {
                        currentPlayer = playerCount;
                        showLevelList();
                        listPanel.setSelected(currentLevel);
                    }
                } else
                if(currentPlayer != -1)
                {
                    showGameBoard();
                } else
                {
                    clearActiveScores();
                    generateEventScores();
                    showStandings(true);
                }
            } else
            if(backKey)
                if(recordShown && (!backToMenu || !tournamentMode))
                {
                    showRecord(false);
                } else
                {
                    showMainMenu();
                    listPanel.setSelected(tournamentMode ? 1 : 0);
                }
            break;

        case 16:
            if(selectKey)
            {
                showMedalTable();
            } else
            if(backKey)
            {
                // Back from the medal record undoes eliminations and shows the previous standings
                // without awarding medals again.
                activePlayers = savedActivePlayers;
                advanceRound(false);
                showStandings(false);
            }
            break;

        case 17:
            if(selectKey)
            {
                // Select moves to the next level, or to the final placings after the last one.
                currentLevel = adjacentLevel(true);
                if(currentLevel != -1)
                {
                    roundStep = 0;
                    currentPlayer = 0;
                    showLevelIntro();
                } else
                {
                    showFinalPlaces();
                }
            } else
            if(backKey)
            {
                // Back goes to the menu when play came from it. Otherwise it goes to the medal
                // record if one was set, or else to the previous standings.
                if(backToMenu)
                {
                    showMainMenu();
                    listPanel.setSelected(1);
                } else
                if(medalRecordPlayer != -1)
                {
                    showMedalRecord();
                } else
                {
                    activePlayers = savedActivePlayers;
                    advanceRound(false);
                    showStandings(false);
                }
            }
            break;

        case 18:
            if(selectKey)
                switch(listPanel.getSelected())
                {
                case 0:
                    showAbout();
                    break;

                case 1:
                    showCredits();
                    break;

                default:
                    break;
                }
            else
            if(backKey)
            {
                showMainMenu();
                listPanel.setSelected(4);
            }
            break;

        case 19:
            if(backKey)
            {
                // Leaving the about text calls setLineBreaks(false), which clears the bytes before
                // entries 144, 147 and 150 again.
                setLineBreaks(false);
                showHelp();
                listPanel.setSelected(0);
            }
            break;

        case 20:
            if(backKey)
            {
                showHelp();
                listPanel.setSelected(1);
            }
            break;

        case 21:
            if(selectKey)
            {
                showMainMenu();
                listPanel.setSelected(1);
            } else
            if(backKey)
            {
                // Back from the final placings reopens the medal table of the last level.
                currentLevel = 3;
                showMedalTable();
            }
            break;

        default:
            break;
        }
    }

    private void showSplash()
    {
        rightSoftKey = null;
        // A timerStart of -1 lets update start the two-second splash timer on the next frame.
        timerStart = -1L;
        setupScreen(0, -1, -1, -1);
        // If the exit question is cancelled from here, it returns to the title.
        exitReturnScreen = 0;
        Widget logo = new Widget();
        logo.setImage(48, 0, -1, -1);
        logo.centerX(0, screenWidth);
        logo.centerY(0, screenHeight);
        panel.add(logo);
    }

    private void showTitle()
    {
        rightSoftKey = null;
        timerStart = -1L;
        setupScreen(1, -1, -1, -1);
        exitReturnScreen = 1;
        Widget background = new Widget();
        Widget caption = new Widget();
        caption.setText(49, 0, 0, 0);
        background.setImage(49, 0, 0, 0);
        background.centerY(0, screenHeight);
        background.centerX(0, screenWidth);
        panel.add(background);
        // The caption is placed at fixed coordinates on top of the centred title image.
        caption.moveTo(130, 85);
        panel.add(caption);
    }

    private void showExitQuestion()
    {
        setupScreen(2, -1, 61, 60);
        Widget question = new Widget();
        question.setTextBox(76, 0, -1, -1, screenWidth, screenHeight, true);
        question.centerX(0, screenWidth);
        // The question is centred between the top and listY, which setupScreen has just set from
        // the front image.
        question.centerY(0, listY);
        panel.add(question);
    }

    private void showLanguages()
    {
        setupScreen(3, -1, -1, -1);
        exitReturnScreen = 3;
        Vector items = new Vector(5);
        // The language names are text ids 0–4. These are below 53, so they are the same whatever
        // language is selected.
        for(int i = 0; i < 5; i++)
        {
            Widget item = new Widget();
            item.setText(0 + i, 0, 0, 0);
            items.addElement(item);
        }

        listPanel = new Widget();
        // The list starts a quarter of the width in and fills the height down to 10 pixels above
        // the soft-key strip.
        listPanel.setList(items, screenWidth / 4, 10, 20, screenHeight - 10 - 11, true);
        panel.add(listPanel);
    }

    private void showMainMenu()
    {
        medalRecordPlayer = -1;
        rightSoftKey = null;
        leftSoftKey = null;
        setupScreen(4, -1, 75, 55);
        exitReturnScreen = 4;
        Vector items = new Vector(6);
        Widget newGame = new Widget();
        newGame.setText(78, 0, 0, 0);
        items.addElement(newGame);
        Widget tournament = new Widget();
        tournament.setText(79, 0, 0, 0);
        items.addElement(tournament);
        Widget highScores = new Widget();
        highScores.setText(86, 0, 0, 0);
        items.addElement(highScores);
        Widget sound = new Widget();
        if(fensaro.mengine.SoundManager.enabled)
            sound.setText(80, 0, 0, 0);
        else
            sound.setText(81, 0, 0, 0);
        items.addElement(sound);
        Widget help = new Widget();
        help.setText(82, 0, 0, 0);
        items.addElement(help);
        Widget exit = new Widget();
        exit.setText(75, 0, 0, 0);
        items.addElement(exit);
        listPanel = new Widget();
        listPanel.setList(items, screenWidth / 4, 10, 20, screenHeight - 10 - 11 + 5, true);
        panel.add(listPanel);
    }

    private void showHighScores()
    {
        // The high-score screen has a title and a left key but no right key.
        setupScreen(5, 86, 54, -1);
        Widget separator = new Widget();
        separator.setText(47, 0, 0, 0);
        int medalRecord = getEntryOffset(39);
        int event0Record = getEntryOffset(40);
        int event1Record = getEntryOffset(41);
        int event2Record = getEntryOffset(42);
        int event3Record = getEntryOffset(43);
        Widget table = new Widget();
        // The table is at most 162 pixels tall and always stops 11 pixels above the bottom, where
        // the soft keys sit.
        int height = Math.min(162, screenHeight - headerHeight - 11);
        table.setTable(0, headerHeight, screenWidth, height, 27);
        Vector labels = new Vector(10);
        Widget medalTitle = new Widget();
        medalTitle.setText(79, 0, 0, 0);
        medalTitle.addOffset(25, 0);
        labels.addElement(medalTitle);
        Widget medalName = new Widget();
        // Record holder names are read straight from the record entries: after the four medal
        // bytes, or after the two score bytes of an event record.
        medalName.setRawText(fensaro.mengine.GameCanvas.memory, medalRecord + 4, 2, 0, 0);
        medalName.addOffset(25, 0);
        labels.addElement(medalName);
        Widget event0Title = new Widget();
        event0Title.setText(71, 0, 0, 0);
        event0Title.addOffset(25, 0);
        labels.addElement(event0Title);
        Widget event0Name = new Widget();
        event0Name.setRawText(fensaro.mengine.GameCanvas.memory, event0Record + 2, 2, 0, 0);
        event0Name.addOffset(25, 0);
        labels.addElement(event0Name);
        Widget event1Title = new Widget();
        event1Title.setText(72, 0, 0, 0);
        event1Title.addOffset(25, 0);
        labels.addElement(event1Title);
        Widget event1Name = new Widget();
        event1Name.setRawText(fensaro.mengine.GameCanvas.memory, event1Record + 2, 2, 0, 0);
        event1Name.addOffset(25, 0);
        labels.addElement(event1Name);
        Widget event2Title = new Widget();
        event2Title.setText(73, 0, 0, 0);
        event2Title.addOffset(25, 0);
        labels.addElement(event2Title);
        Widget event2Name = new Widget();
        event2Name.setRawText(fensaro.mengine.GameCanvas.memory, event2Record + 2, 2, 0, 0);
        event2Name.addOffset(25, 0);
        labels.addElement(event2Name);
        Widget event3Title = new Widget();
        event3Title.setText(74, 0, 0, 0);
        event3Title.addOffset(25, 0);
        labels.addElement(event3Title);
        Widget event3Name = new Widget();
        event3Name.setRawText(fensaro.mengine.GameCanvas.memory, event3Record + 2, 2, 0, 0);
        event3Name.addOffset(25, 0);
        labels.addElement(event3Name);
        table.addColumn(labels, 0, true);
        Vector values = new Vector(10);
        values.addElement(separator);
        int medalOffset = getEntryOffset(39);
        // The low short is masked, so its sign does not spill into the high half of the packed
        // medal count.
        int medals = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, medalOffset) << 16
                | fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, medalOffset + 2) & 0xffff;
        Widget medalTable = new Widget();
        medalTable.setTable(-1, -1, screenWidth, 68, 24);
        for(int rank = 0; rank < 3; rank++)
        {
            Vector cell = new Vector(2);
            Widget medal = new Widget();
            medal.setImage(50, rank, 0, 0);
            cell.addElement(medal);
            Widget count = new Widget();
            // (2 - rank) << 3 gives shifts of 16, 8 and 0, so rank 0 reads the gold byte. For
            // example, a packed value of 0x010201 gives counts 1, 2 and 1.
            String text = Integer.toString(medals >> (2 - rank << 3) & 0xff);
            // Each count is written as digits into entry 26 at a stride of three bytes and ended
            // with a 0 byte, and the label reads it from there.
            int offset = getEntryOffset(26) + 3 * rank;
            fensaro.mengine.GameCanvas.memory[offset + text.length()] = 0;
            for(int i = text.length() - 1; i >= 0; i--)
                fensaro.mengine.GameCanvas.memory[offset + i] = (byte)text.charAt(i);

            count.setRawText(fensaro.mengine.GameCanvas.memory, offset, 2, 0, 0);
            cell.addElement(count);
            medalTable.addColumn(cell, rank * 16 + 35 + 19, true);
        }

        values.addElement(medalTable);
        values.addElement(separator);
        // scoreLabel formats eventScores[player] according to currentLevel, so both are set before
        // each call, and currentLevel is left at 3 afterwards. The two timed records are
        // multiplied by 10 to get milliseconds.
        eventScores[0] = (fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, event0Record) & 0xffff) * 10;
        currentLevel = 0;
        Widget event0Score = scoreLabel(0);
        event0Score.addOffset(25, 0);
        values.addElement(event0Score);
        values.addElement(separator);
        eventScores[1] = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, event1Record) & 0xffff;
        currentLevel = 1;
        Widget event1Score = scoreLabel(1);
        event1Score.addOffset(25, 0);
        values.addElement(event1Score);
        values.addElement(separator);
        eventScores[2] = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, event2Record);
        currentLevel = 2;
        Widget event2Score = scoreLabel(2);
        event2Score.addOffset(25, 0);
        values.addElement(event2Score);
        values.addElement(separator);
        eventScores[3] = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, event3Record) * 10;
        currentLevel = 3;
        Widget event3Score = scoreLabel(3);
        event3Score.addOffset(25, 0);
        values.addElement(event3Score);
        table.addColumn(values, 60, true);
        table.centerX(0, screenWidth);
        table.centerY(headerHeight, screenHeight - 11);
        panel.add(table);
    }

    private void showContinueOrNew()
    {
        // Both soft keys are set, and the header uses the tournament text 79.
        setupScreen(6, 79, 54, 55);
        Vector items = new Vector(1);
        for(int i = 0; i < 2; i++)
        {
            Widget item = new Widget();
            int textId;
            if(i == 0)
            {
                // To pick the first item's label, the buffered tournament is restored and advanced
                // one step. If that finishes the last level, text 90 is used instead of 88. The
                // selection handler calls loadState again, which undoes these changes.
                loadState(false);
                // loadState replaced screenId with the saved one, so it is set back for key
                // dispatch.
                screenId = 6;
                advanceRound(true);
                currentLevel = adjacentLevel(true);
                if(roundStep == 3 && currentLevel == -1)
                    textId = 90;
                else
                    textId = 88;
            } else
            {
                textId = 89;
            }
            item.setText(textId, 0, 0, 0);
            items.addElement(item);
        }

        listPanel = new Widget();
        // The list is two fifths of the width in and centred between the header and listY.
        listPanel.setList(items, screenWidth * 2 / 5, -1, 20, listY - headerHeight, true);
        listPanel.centerY(headerHeight, listY);
        panel.add(listPanel);
    }

    private void showPlayerCount()
    {
        setupScreen(7, 92, 54, 55);
        int count = 4;
        Vector items = new Vector(count);
        for(int i = 0; i < count; i++)
        {
            Widget item = new Widget();
            item.setText(numberTextId(i), 0, 0, 0);
            items.addElement(item);
        }

        listPanel = new Widget();
        listPanel.setList(items, screenWidth / 3, -1, 20, listY - headerHeight, true);
        listPanel.centerY(headerHeight, listY);
        // Coming back to this screen highlights the count chosen before.
        if(playerCount != 0)
            listPanel.setSelected(playerCount - 1);
        panel.add(listPanel);
    }

    private void showNameEntry()
    {
        setupScreen(8, 93, 54, -1);
        // The input edits the current player's name in place in the shared memory, up to 10 bytes.
        nameEntryOffset = getEntryOffset(nameTextId(currentPlayer, true));
        // A first byte of 124 is cleared to 0, which empties the field.
        if(fensaro.mengine.GameCanvas.memory[nameEntryOffset] == 124)
            fensaro.mengine.GameCanvas.memory[nameEntryOffset] = 0;
        Widget prompt = new Widget();
        prompt.setText(nameTextId(currentPlayer, false), 0, -1, -1);
        prompt.centerY(headerHeight, listY);
        // The prompt sits one font line above the centre and the input one line below it, both a
        // quarter of the width in.
        prompt.moveTo(screenWidth / 4, prompt.getY() - fensaro.mengine.BitmapFont.getFontHeight(0));
        Widget input = new Widget();
        input.setInput(0, fensaro.mengine.GameCanvas.memory, nameEntryOffset, 10, 83, 2, 55, -1, -1);
        input.centerY(headerHeight, listY);
        input.moveTo(screenWidth / 4, input.getY() + fensaro.mengine.BitmapFont.getFontHeight(0));
        panel.add(prompt);
        panel.add(input);
    }

    private void showLevelList()
    {
        int keyText = 54;
        // After an event has been played, the left key shows text 57 instead of 54.
        if(eventPlayed)
            keyText = 57;
        setupScreen(10, 100, keyText, 56);
        Vector items = new Vector(4);
        Widget item = null;
        for(int i = 0; i < 4; i++)
        {
            item = new Widget();
            item.setText(eventTextId(i), 0, 0, 0);
            items.addElement(item);
        }

        listPanel = new Widget();
        // Each row is one pixel taller than a text line, using the height of the last item built.
        listPanel.setList(items, screenWidth / 5, -1, item.getHeight() + 1, listY - headerHeight, false);
        listPanel.centerY(headerHeight, listY);
        panel.add(listPanel);
    }

    private void showLevelIntro()
    {
        // The left key shows text 57 for a tournament reached through the menu or name entry, and
        // 54 otherwise.
        setupScreen(11, eventTextId(currentLevel), backToMenu && tournamentMode ? 57 : 54, 56);
        Widget text = new Widget();
        int textId = -1;
        int height = screenHeight - headerHeight - 11 + 5;
        switch(currentLevel)
        {
        case 0:
            textId = 142;
            break;

        case 1:
            textId = 145;
            break;

        case 2:
            textId = 148;
            break;

        case 3:
            textId = 151;
            break;

        default:
            break;
        }
        // The intro text box is inset 1 pixel from each side and starts 5 pixels below the header.
        text.setTextBox(textId, 2, 1, headerHeight + 5, screenWidth - 2, height, true);
        text.centerY(headerHeight, screenHeight - 11 + 5);
        panel.add(text);
    }

    private void showGameBoard()
    {
        int bottom = screenHeight - 11;
        // The first turn of an event sets up the active mask and round step. Later turns reuse
        // them.
        if(roundStep == 0 && currentPlayer == 0)
        {
            if(tournamentMode)
            {
                // Tournament events include all eight slots, both entered players and generated
                // opponents.
                activePlayers = 255;
            } else
            {
                // Only the entered players are active. For example, playerCount 3 gives 0b111.
                activePlayers = 0;
                for(int i = playerCount; i > 0; i--)
                {
                    activePlayers <<= 1;
                    activePlayers |= 1;
                }

            }
            // A lone tournament player gets two rounds, steps 1 and 2, on every level except 2.
            // Every other case plays step 2 only, and step 3 ends the event.
            if(currentLevel != 2 && tournamentMode && playerCount <= 1)
                roundStep = 1;
            else
                roundStep = 2;
            initialRoundStep = roundStep;
        }
        // setupScreen(12, …) sets the screen id to 12 and so leaves out the front image, but the
        // figures stay.
        setupScreen(12, -1, 54, 56);
        int top = 10;
        Widget title = new Widget();
        fensaro.mengine.BitmapFont.selectFont(0);
        title.setText(eventTextId(currentLevel), 0, -1, top);
        title.centerX(0, screenWidth);
        panel.add(title);
        int stepY = top + title.getHeight() * 2;
        Widget step = new Widget();
        int font = 0;
        if(tournamentMode)
        {
            switch(roundStep)
            {
            case 1:
                step.setText(101, font, 0, 0);
                break;

            case 2:
                step.setText(102, font, 0, 0);
                break;

            default:
                break;
            }
        } else
        if(playerCount > 1)
        {
            step.setText(115, font, 0, 0);
        } else
        {
            step.setText(78, font, 0, 0);
        }
        step.moveTo(-1, stepY);
        step.centerX(0, screenWidth);
        panel.add(step);
        int nameTop = stepY + step.getHeight();
        int width = screenWidth;
        Widget record = new Widget();
        record.setTable(0, 0, screenWidth, 25, 25);
        Vector nameColumn = new Vector(1);
        Widget recordName = new Widget();
        // The level's record entry holds a two-byte score followed by the holder's name.
        int recordOffset = getEntryOffset(40 + currentLevel);
        recordName.setRawText(fensaro.mengine.GameCanvas.memory, recordOffset + 2, 2, 0, 0);
        nameColumn.addElement(recordName);
        int nameWidth = recordName.getWidth();
        int remaining = width - nameWidth;
        Vector scoreColumn = new Vector(1);
        // eventScores[0] is borrowed so that scoreLabel formats the record, and it is restored
        // right after. Timed records are stored in units of 10 ms, hence the × 10.
        int savedScore = eventScores[0];
        eventScores[0] = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, recordOffset) & 0xffff;
        if(currentLevel == 0 || currentLevel == 3)
            eventScores[0] *= 10;
        Widget recordScore = scoreLabel(0);
        eventScores[0] = savedScore;
        scoreColumn.addElement(recordScore);
        int scoreWidth = recordScore.getWidth();
        int space = remaining - scoreWidth;
        // Column positions are measured from the centre. Each column sits a third of the spare
        // width in from its edge.
        record.addColumn(nameColumn, -screenWidth / 2 + space / 3 + nameWidth / 2, true);
        record.addColumn(scoreColumn, screenWidth / 2 - space / 3 - scoreWidth / 2, true);
        record.centerX(0, screenWidth);
        // The record sits just above the soft keys, with its label above it. The player's name is
        // centred in the gap between the step text and that label.
        int recordY = bottom - record.getHeight();
        record.moveTo(-1, recordY);
        panel.add(record);
        Widget recordLabel = new Widget();
        recordLabel.setText(85, 0, 0, 0);
        recordLabel.centerX(0, screenWidth);
        int labelY = recordY - recordLabel.getHeight();
        recordLabel.moveTo(-1, labelY);
        panel.add(recordLabel);
        Widget player = new Widget();
        player.setText(nameTextId(currentPlayer, true), 2, 0, 0);
        player.centerX(0, screenWidth);
        player.centerY(nameTop, labelY);
        panel.add(player);
    }

    private void showWeightChoice()
    {
        setupScreen(13, 133, 54, 56);
        Widget box = new Widget();
        Vector inputColumn = new Vector(1);
        listPanel = new Widget();
        listPanel.setNumberInput(0, fensaro.mengine.GameCanvas.memory, getEntryOffset(46), -1, -1, 50, 38, 60, 1);
        inputColumn.addElement(listPanel);
        // The box is one input high, with the unit text to the right of the input.
        box.setTable(-1, -1, screenWidth, listPanel.getHeight(), listPanel.getHeight());
        box.addColumn(inputColumn, 0, true);
        Vector unitColumn = new Vector(1);
        Widget unit = new Widget();
        unit.setText(139, 0, -1, -1);
        unitColumn.addElement(unit);
        box.addColumn(unitColumn, listPanel.getWidth() / 2 + 8, false);
        box.centerX(0, screenWidth);
        box.centerY(headerHeight, listY);
        panel.add(box);
    }

    private void showRecord(boolean fromGame)
    {
        int top = 0;
        // recordFromGame and recordShown let the record and standings screens decide where select
        // and back lead.
        recordFromGame = fromGame;
        recordShown = true;
        setupScreen(14, -1, 57, 56);
        Widget table = new Widget();
        table.setTable(-1, -1, screenWidth, 75, 25);
        Vector rows = new Vector(3);
        Widget congrats = new Widget();
        congrats.setText(105, 0, 0, 0);
        rows.addElement(congrats);
        // Language 3 adds one more line, text 106, after the congratulation.
        if(language == 3)
        {
            Widget extra = new Widget();
            extra.setText(106, 0, 0, 0);
            rows.addElement(extra);
        }
        Widget label = new Widget();
        label.setText(87, 0, 0, 0);
        rows.addElement(label);
        Widget entry = new Widget();
        entry.setTable(-1, -1, screenWidth, 25, 25);
        Vector nameColumn = new Vector(1);
        nameColumn.addElement(nameLabel(currentPlayer));
        Vector scoreColumn = new Vector(1);
        scoreColumn.addElement(scoreLabel(currentPlayer));
        entry.addColumn(nameColumn, 0, true);
        entry.addColumn(scoreColumn, 60, true);
        rows.addElement(entry);
        table.addColumn(rows, 0, true);
        table.centerX(0, screenWidth);
        table.centerY(top, screenHeight - 11);
        panel.add(table);
        // After a game, the save transition starts unless this result has already been saved.
        if(fromGame && !stateSaved)
            transitionPhase = 1;
    }

    private void showStandings(boolean fresh)
    {
        // A fresh standings screen clears backToMenu, so back later leads to the record screen or
        // the menu as for an unresumed game.
        if(fresh)
            backToMenu = false;
        int keyText = 57;
        if(recordShown && (!backToMenu || !tournamentMode))
            keyText = 54;
        setupScreen(15, 103, keyText, 56);
        // savedActivePlayers keeps the mask as it stood when the standings were shown. The back-key
        // handlers copy it back into activePlayers to undo any eliminations.
        savedActivePlayers = activePlayers;
        Widget table = buildStandingsTable(fresh, headerHeight + 5);
        panel.add(table);
        // Once step 2 has no further entered player, each entered player is checked against the
        // medal record. The table built above has already added this round's medals, and
        // medalRecordPlayer keeps the last player who beat the record.
        if(fresh && roundStep == 2 && nextActivePlayer(true) == -1)
        {
            for(int player = 0; player < playerCount; player++)
                if(updateRecord(player, true))
                    medalRecordPlayer = player;

        }
        // In a tournament, a result that has not been saved starts the save transition.
        if(tournamentMode && !stateSaved)
            transitionPhase = 1;
    }

    private void showMedalRecord()
    {
        setupScreen(16, -1, 54, 56);
        Widget table = new Widget();
        table.setTable(-1, -1, screenWidth, 75, 25);
        Vector labels = new Vector(3);
        Widget title = new Widget();
        title.setText(87, 0, 0, 0);
        labels.addElement(title);
        Widget separator = new Widget();
        separator.setText(47, 2, 0, 0);
        labels.addElement(separator);
        // The same separator widget fills the empty cells, so each column lines up with the name
        // row.
        labels.addElement(separator);
        table.addColumn(labels, 0, false);
        Vector names = new Vector(3);
        names.addElement(separator);
        names.addElement(separator);
        Widget name = new Widget();
        name.setText(nameTextId(medalRecordPlayer, true), 2, 0, 0);
        names.addElement(name);
        table.addColumn(names, 60, true);
        for(int rank = 0; rank < 3; rank++)
        {
            Vector column = new Vector(3);
            Widget medal = new Widget();
            medal.setImage(50, rank, 0, 0);
            column.addElement(separator);
            column.addElement(medal);
            Widget count = new Widget();
            // 16 - (rank << 3) is 16, 8 or 0, which picks gold, silver or bronze.
            int medals = medalCounts[medalRecordPlayer] >> 16 - (rank << 3) & 0xff;
            // The count digits go into the player's score text entry at a stride of three bytes
            // and overwrite the score text there.
            int offset = getEntryOffset(scoreTextId(medalRecordPlayer)) + rank * 3;
            String text = Integer.toString(medals);
            fensaro.mengine.GameCanvas.memory[offset + text.length()] = 0;
            for(int i = text.length() - 1; i >= 0; i--)
                fensaro.mengine.GameCanvas.memory[offset + i] = (byte)text.charAt(i);

            count.setRawText(fensaro.mengine.GameCanvas.memory, offset, 2, 0, 0);
            column.addElement(count);
            table.addColumn(column, 120 + rank * 16, true);
        }

        table.centerX(0, screenWidth);
        table.centerY(headerHeight, listY);
        title.centerX(0, screenWidth);
        panel.add(table);
    }

    private void showMedalTable()
    {
        int keyText = 54;
        if(backToMenu)
            keyText = 57;
        setupScreen(17, 104, keyText, 56);
        int top = headerHeight;
        // The players are ordered by medalScore, most valuable haul first.
        int order[] = sortedByMedals();
        Widget medal = null;
        for(int rank = 0; rank < 3; rank++)
        {
            medal = new Widget();
            medal.setImage(50, rank, -1, -1);
            // Each medal icon is centred on 6 pixels past the column position 120 + 16 × rank used
            // for the counts below.
            medal.moveTo(120 + 16 * rank + 6 + 0 - medal.getWidth() / 2, top);
            panel.add(medal);
        }

        int tableTop = top + medal.getHeight();
        Widget table = new Widget();
        int rowHeight = 25;
        rowHeight -= 3;
        // Rows are 22 pixels, and the table fills the height from below the icons down to the soft
        // keys.
        table.setTable(6, tableTop, screenWidth, screenHeight - tableTop - 11, rowHeight);
        table.arrowOffsetY = -3;
        Vector names = new Vector(8);
        // All eight slots are listed, opponents included, since buildStandingsTable awards medals
        // to any slot.
        for(int i = 0; i < 8; i++)
        {
            int player = order[i];
            Widget name = new Widget();
            name.setText(nameTextId(player, true), 2, 0, 0);
            names.addElement(name);
        }

        table.addColumn(names, 60, true);
        for(int rank = 0; rank < 3; rank++)
        {
            Vector column = new Vector(8);
            for(int i = 0; i < 8; i++)
            {
                int player = order[i];
                Widget count = new Widget();
                int medals = medalCounts[player] >> 16 - (rank << 3) & 0xff;
                int offset = getEntryOffset(scoreTextId(player)) + rank * 3;
                String text = Integer.toString(medals);
                fensaro.mengine.GameCanvas.memory[offset + text.length()] = 0;
                for(int j = text.length() - 1; j >= 0; j--)
                    fensaro.mengine.GameCanvas.memory[offset + j] = (byte)text.charAt(j);

                count.setRawText(fensaro.mengine.GameCanvas.memory, offset, 2, 0, 0);
                column.addElement(count);
            }

            table.addColumn(column, 120 + rank * 16, true);
        }

        table.setOffsetX(4);
        panel.add(table);
    }

    private void showFinalPlaces()
    {
        int top = 10;
        int rows = 0;
        setupScreen(21, -1, 54, 56);
        int order[] = sortedByMedals();
        int rank;
        // rank stops at the first entered player in medal order, which is the best entered
        // player's place. With playerCount at least 1, it stops before 8.
        for(rank = 0; rank < 8 && order[rank] >= playerCount; rank++)
            ;
        Vector items = new Vector(5);
        // The congratulation appears for several players, or for a single player placed in the top
        // three.
        if(rank < 3 || playerCount > 1)
        {
            Widget congrats = new Widget();
            congrats.setText(105, 0, 0, 0);
            items.addElement(congrats);
            rows++;
            if(language == 3)
            {
                Widget extra = new Widget();
                extra.setText(106, 0, 0, 0);
                items.addElement(extra);
                rows++;
            }
        }
        if(playerCount > 1)
        {
            Widget line1 = new Widget();
            line1.setText(111, 0, 0, 0);
            items.addElement(line1);
            rows++;
            Widget line2 = new Widget();
            line2.setText(112, 0, 0, 0);
            items.addElement(line2);
            rows++;
        } else
        {
            // For a single player, the place text 116 + rank is inserted at a position that
            // depends on the language.
            Widget place = new Widget();
            place.setText(116 + rank, 0, 0, 0);
            Widget line1 = new Widget();
            line1.setText(106, 0, 0, 0);
            items.addElement(line1);
            rows++;
            if(language == 0 || language == 1 || language == 2)
            {
                items.addElement(place);
                rows++;
            }
            Widget line2 = new Widget();
            line2.setText(107, 0, 0, 0);
            items.addElement(line2);
            rows++;
            if(language == 3)
            {
                items.addElement(place);
                rows++;
            }
            Widget line3 = new Widget();
            line3.setText(108, 0, 0, 0);
            items.addElement(line3);
            rows++;
            Widget line4 = new Widget();
            line4.setText(109, 0, 0, 0);
            items.addElement(line4);
            rows++;
            if(language == 1 || language == 3 || language == 2)
            {
                Widget line5 = new Widget();
                line5.setText(110, 0, 0, 0);
                items.addElement(line5);
                rows++;
            }
            if(language == 4)
            {
                items.addElement(place);
                rows++;
            }
        }
        int remaining = playerCount;
        int position = 0;
        // Each entered player gets a row in medal order. position skips opponents but keeps
        // counting them, so place text 116 + position is the overall place among all eight slots.
        while(remaining-- > 0)
        {
            for(; order[position] >= playerCount; position++)
                ;
            int player = order[position];
            Widget row = new Widget();
            row.setTable(0, 0, screenWidth, 25, 25);
            Vector placeColumn = new Vector(1);
            Vector nameColumn = new Vector(1);
            Widget name = new Widget();
            name.setText(nameTextId(player, true), 2, 0, 0);
            nameColumn.addElement(name);
            Widget place = new Widget();
            place.setText(116 + position, 2, 0, 0);
            placeColumn.addElement(place);
            row.addColumn(nameColumn, -13, true);
            row.addColumn(placeColumn, 60, true);
            items.addElement(row);
            rows++;
            position++;
        }
        Widget table = new Widget();
        // The table shows as many 25-pixel rows as fit above the soft keys, and no more than there
        // are rows.
        int visible = Math.min((screenHeight - top - 11) / 25, rows);
        table.setTable(-1, -1, screenWidth, 25 * visible, 25);
        table.addColumn(items, 0, true);
        table.centerX(0, screenWidth);
        table.centerY(top, screenHeight - 11);
        panel.add(table);
    }

    private void showHelp()
    {
        // The help list leads to the about text (item 0) and the credits (item 1).
        setupScreen(18, 82, 54, 55);
        Vector items = new Vector(2);
        for(int i = 0; i < 2; i++)
        {
            Widget item = new Widget();
            item.setText(i == 0 ? 83 : 84, 0, 0, 0);
            items.addElement(item);
        }

        listPanel = new Widget();
        listPanel.setList(items, screenWidth / 4, -1, 20, listY - headerHeight, true);
        listPanel.centerY(headerHeight, listY);
        panel.add(listPanel);
    }

    private void showAbout()
    {
        setupScreen(19, 83, 54, -1);
        // The about text is drawn with extra line breaks in the intro texts until the back key
        // clears them.
        setLineBreaks(true);
        Widget text = new Widget();
        text.setTextBox(141, 2, 1, headerHeight + 5 + 5, screenWidth - 2, screenHeight - headerHeight - 5 - 11 - 5, true);
        panel.add(text);
    }

    private void showCredits()
    {
        setupScreen(20, 84, 54, -1);
        Widget text = new Widget();
        text.setTextBox(50, 2, 1, headerHeight + 5 + 5, screenWidth - 2, screenHeight - headerHeight - 5 - 11 - 5, true);
        panel.add(text);
    }

    private void setupScreen(int screen, int titleText, int leftKeyText, int rightKeyText)
    {
        // Pending key events are dropped before the new screen takes over.
        fensaro.mengine.GameCanvas.clearKeyEvents();
        screenId = screen;
        // Each screen starts from a new group, and the old widgets go with the previous panel.
        panel = new Widget();
        panel.makeGroup();
        // The splash and title screens get only a black background. Their figures are not rebuilt,
        // so figureA keeps whatever it held before.
        if(screen == 0)
        {
            Widget background = new Widget();
            background.setBackground(0, 0, 0);
            panel.add(background);
        } else
        if(screen == 1)
        {
            Widget background = new Widget();
            background.setBackground(0, 0, 0);
            panel.add(background);
        } else
        {
            Widget leftArea = new Widget();
            Widget rightArea = new Widget();
            Widget divider = new Widget();
            Widget floor = new Widget();
            Widget backImage = new Widget();
            Widget frontImage = new Widget();
            figureA = new Widget();
            figureB = new Widget();
            figureC = new Widget();
            figureD = new Widget();
            // The backdrop splits at five eighths of the width and puts the floor at five sixths
            // of the height.
            int splitX = screenWidth * 5 / 8;
            int floorY = screenHeight * 5 / 6;
            leftArea.setFillRect(0, 0, splitX, floorY, 101, 49, 124);
            rightArea.setFillRect(splitX + 10, 0, screenWidth, floorY, 127, 74, 66);
            divider.setFillRect(splitX, 0, 10, floorY, 81, 71, 72);
            floor.setFillRect(0, floorY, screenWidth, screenHeight, 89, 49, 37);
            backImage.setImage(5, 0, -1, -1);
            backImage.moveTo(7, floorY + 10 - backImage.getHeight());
            frontImage.setImage(6, 0, -1, -1);
            frontImage.moveTo(7, floorY + 14 - frontImage.getHeight());
            // listY, three pixels below the top of the front image, is the lower bound that other
            // screens centre their content above.
            listY = frontImage.getY() + 3;
            // The four figures stand on the front image at fixed x offsets, and update re-picks
            // their frames.
            figureA.setImage(8, -1, frontImage.getX() + 6, frontImage.getY() + 10);
            figureB.setImage(8, -1, frontImage.getX() + 51, frontImage.getY() + 10);
            figureC.setImage(8, -1, frontImage.getX() + 97, frontImage.getY() + 10);
            figureD.setImage(8, -1, frontImage.getX() + 137, frontImage.getY() + 10);
            panel.add(leftArea);
            panel.add(rightArea);
            panel.add(divider);
            panel.add(floor);
            panel.add(backImage);
            switch(screen)
            {
            case 5:
            case 11:
            case 12:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
                break;

            default:
                panel.add(frontImage);
                break;
            }
            panel.add(figureA);
            panel.add(figureB);
            panel.add(figureC);
            panel.add(figureD);
        }
        if(titleText != -1)
        {
            Widget border = new Widget();
            Widget background = new Widget();
            Widget title = new Widget();
            int left = -1;
            // The title bar is one font line plus 3 pixels high. headerHeight adds 2 more, so
            // content starts below it.
            int height = fensaro.mengine.BitmapFont.getFontHeight(0) + 3;
            border.setFillRect(left - 1, 0, screenWidth - left + 1, height + 1, 239, 204, 62);
            background.setFillRect(left + 1, 0, screenWidth - left - 1, height - 1, 62, 180, 254);
            title.setTextFull(titleText, 0, left + 3, 1, screenWidth - left - 3, true);
            panel.add(border);
            panel.add(background);
            panel.add(title);
            headerHeight = height + 2;
        } else
        {
            headerHeight = 0;
        }
        // Both soft keys are always added, and a text id of -1 is passed on when the screen has
        // none.
        Widget rightKey = new Widget();
        Widget leftKey = new Widget();
        leftKey.setButton(true, leftKeyText);
        rightKey.setButton(false, rightKeyText);
        panel.add(rightKey);
        panel.add(leftKey);
    }

    /**
     * Tied scores share a rank, because the rank only advances when a score differs from the
     * previous one. Medal icons go to ranks 0–2 once no active player is left in the round. Up to
     * three medals are given, plus any further ties at the last medal rank. Ranks of 4 and above
     * drop the player from activePlayers for later rounds.
     */
    private Widget buildStandingsTable(boolean awardMedals, int top)
    {
        int order[] = new int[8];
        int scoreCopy[] = new int[8];
        for(int i = 7; i >= 0; i--)
        {
            scoreCopy[i] = eventScores[i];
            order[i] = i;
        }

        // Sorting uses the score copy. screenId is already 15 here, so timed levels sort the
        // lowest time first with missing scores last.
        sortIndices(order, scoreCopy);
        Widget table = new Widget();
        int rowHeight = 25;
        rowHeight--;
        // The table shows seven rows of 24 pixels and starts at half the screen width.
        table.setTable(screenWidth / 2, -1, screenWidth, 7 * rowHeight, rowHeight);
        table.centerY(top, screenHeight - 11);
        Vector ranks = new Vector(8);
        Vector names = new Vector(8);
        Vector scores = new Vector(8);
        int rank = 0;
        int medalsGiven = 0;
        int lastMedalRank = 0;
        for(int i = 0; i < 8; i++)
        {
            int player = order[i];
            // For example, sorted scores 50, 50 and 40 give ranks 0, 0 and 1.
            if(i != 0 && eventScores[order[i]] != eventScores[order[i - 1]])
                rank++;
            // Slots without a score this round are left out of the table.
            if(eventScores[player] != Integer.MIN_VALUE)
            {
                // Players are dropped only after the last entered player of the round has played.
                if(rank >= 4 && nextActivePlayer(true) == -1)
                    activePlayers &= ~(1 << player);
                Widget rankLabel = new Widget();
                // Medals need the final step of a tournament round. awardMedals only decides
                // whether counts change, so standings shown again still draw the icons without
                // adding medals a second time.
                if(rank >= 0 && rank < 3 && nextActivePlayer(true) == -1 && roundStep == 2 && tournamentMode && (medalsGiven < 3 || rank == lastMedalRank))
                {
                    if(awardMedals)
                        addMedal(player, rank);
                    lastMedalRank = rank;
                    medalsGiven++;
                    rankLabel.setImage(50, rank, 0, 0);
                } else
                {
                    rankLabel.setText(numberTextId(rank), 2, 0, 0);
                }
                ranks.addElement(rankLabel);
                names.addElement(nameLabel(player));
                scores.addElement(scoreLabel(player));
            }
        }

        table.addColumn(names, -13, true);
        table.addColumn(ranks, -75, true);
        table.addColumn(scores, 62, true);
        table.setOffsetX(1);
        return table;
    }

    private Widget nameLabel(int player)
    {
        Widget label = new Widget();
        label.setText(nameTextId(player, true), 2, 0, 0);
        return label;
    }

    private Widget scoreLabel(int player)
    {
        Widget label = new Widget();
        int score = eventScores[player];
        // Levels 1 and 2 show the plain number in the player's score entry. Levels 0 and 3 show a
        // time in the time entry. For example, 1250 is written as its four digits followed by a 0
        // byte.
        if(currentLevel != 0 && currentLevel != 3)
        {
            String text = Integer.toString(score);
            int offset = getEntryOffset(scoreTextId(player));
            fensaro.mengine.GameCanvas.memory[offset + text.length()] = 0;
            for(int i = text.length() - 1; i >= 0; i--)
                fensaro.mengine.GameCanvas.memory[offset + i] = (byte)text.charAt(i);

            label.setText(scoreTextId(player), 2, 0, 0);
        } else
        {
            int textId = timeTextId(player);
            // formatTime only rewrites the digit positions, so the separators already in the time
            // entry stay as they are.
            formatTime(fensaro.mengine.GameCanvas.memory, getEntryOffset(textId), score);
            label.setText(textId, 2, 0, 0);
        }
        return label;
    }

    private int[] sortedByMedals()
    {
        int order[] = new int[8];
        int weights[] = new int[8];
        for(int i = 7; i >= 0; i--)
        {
            // The weight packs the weighted sum above the raw counts, so sorting orders by
            // weighted sum first and then by the gold, silver and bronze counts.
            weights[i] = medalScore(medalCounts[i]);
            order[i] = i;
        }

        sortIndices(order, weights);
        return order;
    }

    private void setLineBreaks(boolean enable)
    {
        byte memory[] = fensaro.mengine.GameCanvas.memory;
        if(enable)
        {
            // Enabling writes byte 10 just before seven intro text entries. Disabling resets only
            // the three before 144, 147 and 150.
            memory[getEntryOffset(142) - 1] = 10;
            memory[getEntryOffset(144) - 1] = 10;
            memory[getEntryOffset(145) - 1] = 10;
            memory[getEntryOffset(147) - 1] = 10;
            memory[getEntryOffset(148) - 1] = 10;
            memory[getEntryOffset(150) - 1] = 10;
            memory[getEntryOffset(151) - 1] = 10;
        } else
        {
            memory[getEntryOffset(144) - 1] = 0;
            memory[getEntryOffset(147) - 1] = 0;
            memory[getEntryOffset(150) - 1] = 0;
        }
    }

    // writes the time as m.ss.t into the text buffer
    public static void formatTime(byte buffer[], int offset, int millis)
    {
        // For example, 83,450 ms gives minute 1, seconds 23 and tenths 4. Each digit is written as
        // 48 plus its value, offsets 1 and 4 are left unchanged, and the minute wraps after 9.
        int minutes = millis / 60000 % 10;
        int seconds = millis % 60000 / 1000;
        int tenths = millis % 1000 / 100;
        buffer[offset + 0] = (byte)(48 + minutes);
        buffer[offset + 2] = (byte)(48 + seconds / 10);
        buffer[offset + 3] = (byte)(48 + seconds % 10);
        buffer[offset + 5] = (byte)(48 + tenths);
    }

    private boolean updateRecord(int player, boolean medalRecord)
    {
        short high = -1;
        short low = -1;
        int recordOffset;
        boolean better;
        int nameStart;
        if(medalRecord)
        {
            recordOffset = getEntryOffset(39);
            // The stored medal record is rebuilt from its two shorts and compared by medalScore.
            int best = medalScore(fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, recordOffset) << 16
                    | fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, recordOffset + 2) & 0xffff);
            int medals = medalCounts[player];
            better = medalScore(medals) > best;
            if(better)
            {
                // The new medal counts are split into two shorts for storage. low stays -1 for
                // event records, which tells the write below to skip the second short.
                high = (short)(medals >>> 16);
                low = (short)(medals & 0xffff);
            }
            nameStart = 4;
        } else
        {
            recordOffset = getEntryOffset(40 + currentLevel);
            int best = fensaro.mengine.BitmapFont.readShort(fensaro.mengine.GameCanvas.memory, recordOffset) & 0xffff;
            if(currentLevel != 0 && currentLevel != 3)
            {
                // On levels 1 and 2 a higher score wins.
                better = eventScores[player] > best;
                high = (short)eventScores[player];
            } else
            {
                // On timed levels a lower time wins, compared in milliseconds against the stored
                // value in tens. For example, 52,340 beats a stored 5300 (53,000 ms) and is stored
                // as 5234. A missing score never wins.
                better = eventScores[player] < best * 10 && eventScores[player] != Integer.MIN_VALUE;
                high = (short)(eventScores[player] / 10);
            }
            nameStart = 2;
        }
        if(better)
        {
            fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, recordOffset, high);
            if(low != -1)
                fensaro.mengine.BitmapFont.writeShort(fensaro.mengine.GameCanvas.memory, recordOffset + 2, low);
            int nameOffset = getEntryOffset(nameTextId(player, true));
            // Ten bytes of the player's name are copied after the score or medal bytes.
            for(int i = 0; i < 10; i++)
                fensaro.mengine.GameCanvas.memory[recordOffset + i + nameStart] = fensaro.mengine.GameCanvas.memory[nameOffset + i];

            return true;
        } else
        {
            return false;
        }
    }

    // gold counts three, silver two and bronze one; the weighted sum goes into the top byte
    private int medalScore(int medals)
    {
        // For example, 1 gold, 2 silver and 0 bronze give 3 + 4 + 0 = 7 in the top byte. Shifting
        // right by 7 and masking with 0xfe yields twice the silver count.
        return (medals >> 16 & 0xff) * 3 + (medals >> 7 & 0xfe) + (medals & 0xff) << 24 | medals;
    }

    private void sortIndices(int order[], int values[])
    {
        // An exchange sort over the index array, comparing values by index. For example, values 1,
        // 3 and 2 end as order 1, 2, 0, highest first.
        for(int i = order.length - 1; i > 0; i--)
        {
            for(int j = i - 1; j >= 0; j--)
            {
                boolean swap;
                // On screen 15 for timed levels, lower values come first and Integer.MIN_VALUE,
                // meaning no score, goes last. Everywhere else higher values come first.
                if(screenId == 15 && (currentLevel == 0 || currentLevel == 3))
                    swap = values[order[i]] < values[order[j]] && values[order[i]] != Integer.MIN_VALUE
                            || values[order[j]] == Integer.MIN_VALUE;
                else
                    swap = values[order[i]] > values[order[j]];
                if(swap)
                {
                    int temp = order[i];
                    order[i] = order[j];
                    order[j] = temp;
                }
            }

        }

    }

    // medal counts are packed one byte each: gold in bits 16-23, silver in 8-15, bronze in 0-7
    private void addMedal(int player, int rank)
    {
        int medals = medalCounts[player];
        int shift = 16 - (rank << 3);
        // The old byte at shift is read, increased by one and put back, while the shifted mask
        // clears that byte in the rest. For example, bronze for 0x000102 gives 0x000103. A count
        // of 255 would carry into the next byte.
        medalCounts[player] = (medals >> shift & 0xff) + 1 << shift | medals & -16711681 >> 16 - shift;
    }

    private void resetMedals()
    {
        for(int i = 0; i < 8; i++)
            medalCounts[i] = 0;

    }

    public static int getEntryOffset(int id)
    {
        // entries above 52 exist once per language
        if(id > 52)
            id += language * 100;
        // The offset table sits at the start of memory and is read as shorts by id. For example,
        // language 2 turns id 127 into 327.
        return fensaro.mengine.BitmapFont.readShortIndexed(fensaro.mengine.GameCanvas.memory, 0, id);
    }

    private int numberTextId(int index)
    {
        return 5 + index;
    }

    private int nameTextId(int player, boolean entered)
    {
        // Entered players use their entered names (13 + player) or their prompts (94 + player).
        // Other slots use opponent names at 62 + player.
        if(player < playerCount)
        {
            if(entered)
                return 13 + player;
            else
                return 94 + player;
        } else
        {
            return 62 + player;
        }
    }

    private int timeTextId(int player)
    {
        return 28 + player;
    }

    private int scoreTextId(int player)
    {
        return 19 + player;
    }

    private int eventTextId(int level)
    {
        return 71 + level;
    }

    private void generateEventScores()
    {
        // Each level passes generateScores a per-round step, a base and a spread. Timed levels 0
        // and 3 use negative steps, so opponents get faster in later rounds, and level 2 has no
        // step.
        switch(currentLevel)
        {
        case 0:
            generateScores(-8000, 65000, 5000);
            break;

        case 1:
            generateScores(300, 1650, 250);
            break;

        case 2:
            generateScores(0, 47, 10);
            break;

        case 3:
            generateScores(-10000, 62000, 8000);
            break;

        default:
            break;
        }
    }

    /**
     * activePlayers is the bitmask of players still in play. The first playerCount bits are entered
     * players, and the rest are generated opponents. Opponent scores are produced in proportion to
     * how many entered players have finished. The result is step × (steps played) + base + noise,
     * clamped at 0.
     */
    private void generateScores(int step, int base, int spread)
    {
        // A zero spread becomes 1, so the modulo below never divides by zero.
        if(spread == 0)
            spread = 1;
        // This is true when no bit below currentPlayer is set, that is, when currentPlayer is the
        // first active player. Every other score is then cleared so the round starts fresh.
        if(activePlayers >>> currentPlayer << currentPlayer == activePlayers)
        {
            for(int i = 0; i < 8; i++)
                if(i != currentPlayer)
                    eventScores[i] = Integer.MIN_VALUE;

        }
        int mask = activePlayers;
        int humanCount = 0;
        int activeCount = 0;
        int bit = 0;
        // Counts the active bits over all eight slots and notes how many of them belong to entered
        // players.
        while(bit < 8)
        {
            activeCount += mask & 1;
            mask >>>= 1;
            bit++;
            if(bit == playerCount)
                humanCount = activeCount;
        }
        // Example: playerCount 2, snapshot 0xFF and currentPlayer 0 give 8 active and 2 entered
        // players, so toGenerate is 1 × 8 / 2 - 1 = 3 opponents after the first entered player.
        int toGenerate;
        if(currentPlayer != -1)
            toGenerate = (currentPlayer + 1) * activeCount / humanCount - (currentPlayer + 1);
        else
            toGenerate = activeCount;
        for(int i = 0; i < 8 && toGenerate > 0; i++)
        {
            // Inactive slots reached by the loop are marked as having no score.
            if((activePlayers >> i & 1) == 0)
            {
                eventScores[i] = Integer.MIN_VALUE;
            } else
            if(eventScores[i] == Integer.MIN_VALUE && i >= playerCount)
            {
                // random.nextInt() % spread lies strictly between -spread and spread. For example,
                // on level 0's first step the result is 65,000 plus noise, so 60,001 to 69,999.
                // Opponents that already have a score keep it.
                int score = step * (roundStep - initialRoundStep) + base + random.nextInt() % spread;
                if(score < 0)
                    score = 0;
                eventScores[i] = score;
                toGenerate--;
            }
        }

    }

    private void clearActiveScores()
    {
        // The scores of active players are set to Integer.MIN_VALUE, the no-score value, so a new
        // round can be generated.
        for(int i = 0; i < 8; i++)
            if((activePlayers >> i & 1) != 0)
                eventScores[i] = Integer.MIN_VALUE;

    }

    private void advanceRound(boolean forward)
    {
        boolean hadPlayer = currentPlayer != -1;
        // Moves to the next active entered player in the given direction. If none is left, it
        // wraps to the first (or last) such player and moves roundStep by one, and stepping below
        // 0 or past 3 sets it to 3. A currentPlayer of -1 stays -1.
        currentPlayer = nextActivePlayer(forward);
        if(currentPlayer == -1)
        {
            if(hadPlayer)
                currentPlayer = firstActivePlayer(forward);
            roundStep += forward ? 1 : -1;
            if(roundStep == -1 || roundStep > 3)
                roundStep = 3;
        }
    }

    private int nextActivePlayer(boolean forward)
    {
        // Only entered players are scanned. The result is -1 when currentPlayer is -1 or when no
        // further active player exists.
        if(currentPlayer == -1)
            return -1;
        if(forward)
        {
            for(int i = currentPlayer + 1; i < playerCount; i++)
                if((activePlayers >>> i & 1) != 0)
                    return i;

            return -1;
        }
        for(int i = currentPlayer - 1; i >= 0; i--)
            if((activePlayers >>> i & 1) != 0)
                return i;

        return -1;
    }

    private int firstActivePlayer(boolean forward)
    {
        // Returns the lowest active entered index going forward or the highest going back, or -1
        // if there is none.
        int found = -1;
        if(forward)
        {
            int i;
            for(i = 0; i < playerCount; i++)
                if((activePlayers >>> i & 1) != 0)
                {
                    found = i;
                    break;
                }

            if(i == playerCount)
                return -1;
            return found;
        }
        int i;
        for(i = playerCount - 1; i >= 0; i--)
            if((activePlayers >>> i & 1) != 0)
            {
                found = i;
                break;
            }

        if(i < 0)
            return -1;
        return found;
    }

    private int adjacentLevel(boolean forward)
    {
        // Gives -1 when there is no level in that direction within 0–3, or when tournamentMode is off. In
        // that case play does not chain to another level.
        if(currentLevel != -1 && tournamentMode)
        {
            int level = forward ? currentLevel + 1 : currentLevel - 1;
            if(level >= 0 && level < 4)
                return level;
            else
                return -1;
        } else
        {
            return -1;
        }
    }

    public static void releaseImages()
    {
        // The cache is dropped before the collector runs, so the old images can be reclaimed, and
        // a new empty array of 51 slots replaces it.
        images = null;
        System.gc();
        images = new Image[51];
    }

    private void releaseScreen()
    {
        // Dropping the panels frees the screen's widgets along with the image cache.
        panel = null;
        listPanel = null;
        releaseImages();
    }

    public static fensaro.mengine.SpriteSheet createPiece(int id)
    {
        // The ids match the image cache slots. The two numbers are passed to SpriteSheet with the
        // image, and unknown ids give null.
        switch(id)
        {
        case 5:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/M8.png"), 82, 113);

        case 6:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/M6.png"), 166, 50);

        case 7:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/M7.png"), 16, 9);

        case 8:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S8.png"), 22, 22);

        case 10:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O31.png"), 50, 25);

        case 11:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S1.png"), 100, 79);

        case 12:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O5.png"), 33, 66);

        case 13:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O3.png"), 88, 132);

        case 14:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O13.png"), 176, 21);

        case 15:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O43.png"), 25, 27);

        case 16:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O1.png"), 21, 21);

        case 17:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O7.png"), 5, 5);

        case 18:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O9.png"), 9, 7);

        case 19:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O35.png"), 64, 66);

        case 20:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O18.png"), 57, 81);

        case 21:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O14.png"), 57, 43);

        case 22:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O25.png"), 36, 66);

        case 23:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S6.png"), 80, 100);

        case 24:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O15.png"), 42, 43);

        case 25:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O16.png"), 31, 41);

        case 26:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O17.png"), 32, 36);

        case 27:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O20.png"), 83, 33);

        case 28:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S4.png"), 22, 26);

        case 29:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O10.png"), 104, 173);

        case 30:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O24.png"), 42, 37);

        case 31:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O27.png"), 93, 55);

        case 32:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O21.png"), 74, 60);

        case 33:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O33.png"), 41, 26);

        case 34:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O22.png"), 26, 12);

        case 35:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O11.png"), 43, 18);

        case 36:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O34.png"), 43, 17);

        case 37:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O12.png"), 37, 18);

        case 38:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O8.png"), 41, 12);

        case 39:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S2.png"), 68, 84);

        case 40:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O19.png"), 87, 68);

        case 41:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O26.png"), 176, 68);

        case 42:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O36.png"), 11, 11);

        case 43:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O28.png"), 10, 22);

        case 44:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S3.png"), 18, 10);

        case 45:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S5.png"), 13, 15);

        case 46:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/S7.png"), 24, 19);

        case 47:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O40.png"), 10, 22);

        case 48:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/M10.png"), 176, 64);

        case 49:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/M9.png"), 176, 208);

        case 50:
            return new fensaro.mengine.SpriteSheet(loadImage(id, "/O41.png"), 17, 20);

        default:
            return null;
        }
    }

    public static Image loadImage(int id, String path)
    {
        // Images are cached per id until releaseImages. A failed load leaves the slot null and
        // returns null, and the next call tries again.
        if(images[id] == null)
            try
            {
                images[id] = Image.createImage(path);
            }
            catch(IOException ioexception) { }
        return images[id];
    }

    private void saveState(boolean write, boolean recordsOnly)
    {
        // The layout is: language as a four-byte int, 14 bytes of the medal record, then 12 bytes
        // of each event record interleaved in the order 40, 42, 41, 43. loadState reads in exactly
        // this order, so the two methods must change together.
        saveIndex = 0;
        writeInt(language);
        for(int i = 0; i < 14; i++)
            saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(39) + i];

        for(int i = 0; i < 12; i++)
        {
            saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(40) + i];
            saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(42) + i];
            saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(41) + i];
            saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(43) + i];
        }

        // The full state follows: two flags, screenId, eight pairs of score and medal ints, both
        // masks, playerCount, 10 name bytes per entered player, currentPlayer, currentLevel,
        // roundStep and eventPlayed. With four players that is 201 of the 238 bytes. When
        // recordsOnly is true, these bytes keep what the buffer last held.
        if(!recordsOnly)
        {
            saveBuffer[saveIndex++] = (byte)(recordShown ? 1 : 0);
            saveBuffer[saveIndex++] = (byte)(fensaro.mengine.SoundManager.enabled ? 1 : 0);
            writeInt(screenId);
            for(int i = 0; i < 8; i++)
            {
                writeInt(eventScores[i]);
                writeInt(medalCounts[i]);
            }

            writeInt(activePlayers);
            writeInt(savedActivePlayers);
            writeInt(playerCount);
            for(int player = 0; player < playerCount; player++)
            {
                for(int i = 0; i < 10; i++)
                    saveBuffer[saveIndex++] = fensaro.mengine.GameCanvas.memory[getEntryOffset(13) + 11 * player + i];

            }

            writeInt(currentPlayer);
            writeInt(currentLevel);
            writeInt(roundStep);
            saveBuffer[saveIndex++] = (byte)(eventPlayed ? 1 : 0);
        }
        if(write)
        {
            try
            {
                // The store is deleted and recreated so that it holds one record, which gets id 1
                // in a new store, the id loadState reads. Any failure is ignored and the game goes
                // on unsaved.
                RecordStore.deleteRecordStore("SouthParkVodaphone");
            }
            catch(RecordStoreNotFoundException e) { }
            catch(Exception e) { }
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore("SouthParkVodaphone", true);
                // All 238 bytes are written, including any bytes this call did not refresh.
                store.addRecord(saveBuffer, 0, 238);
            }
            catch(RecordStoreFullException e) { }
            catch(RecordStoreException e) { }
            catch(Exception e) { }
            finally
            {
                try
                {
                    if(store != null)
                        store.closeRecordStore();
                }
                catch(RecordStoreException e) { }
                catch(Exception e) { }
            }
        }
    }

    private void writeInt(int value)
    {
        // Little-endian, low byte first. For example, 258 is written as 2, 1, 0, 0.
        saveBuffer[saveIndex++] = (byte)(value & 0xff);
        saveBuffer[saveIndex++] = (byte)(value >> 8 & 0xff);
        saveBuffer[saveIndex++] = (byte)(value >> 16 & 0xff);
        saveBuffer[saveIndex++] = (byte)(value >> 24 & 0xff);
    }

    private boolean loadState(boolean read)
    {
        // With read true, saveBuffer is filled from the store first. With false, the buffer is
        // parsed as it stands.
        if(read)
        {
            RecordStore store = null;
            try
            {
                try
                {
                    store = RecordStore.openRecordStore("SouthParkVodaphone", false);
                    store.getRecord(1, saveBuffer, 0);
                }
                finally
                {
                    if(store != null)
                        store.closeRecordStore();
                }
            }
            catch(RecordStoreNotFoundException e)
            {
                // With no store, nothing is parsed and every field keeps its value.
                return false;
            }
            catch(RecordStoreFullException e) { }
            catch(Exception e)
            {
                // A store that fails to read in another way is deleted, and parsing then goes on
                // with whatever the buffer holds. A full-store error also goes on to parse.
                try
                {
                    RecordStore.deleteRecordStore("SouthParkVodaphone");
                }
                catch(RecordStoreException e2) { }
            }
        }
        saveIndex = 0;
        language = readInt();
        for(int i = 0; i < 14; i++)
            fensaro.mengine.GameCanvas.memory[getEntryOffset(39) + i] = saveBuffer[saveIndex++];

        for(int i = 0; i < 12; i++)
        {
            fensaro.mengine.GameCanvas.memory[getEntryOffset(40) + i] = saveBuffer[saveIndex++];
            fensaro.mengine.GameCanvas.memory[getEntryOffset(42) + i] = saveBuffer[saveIndex++];
            fensaro.mengine.GameCanvas.memory[getEntryOffset(41) + i] = saveBuffer[saveIndex++];
            fensaro.mengine.GameCanvas.memory[getEntryOffset(43) + i] = saveBuffer[saveIndex++];
        }

        // These fields are always restored, even if the last save was records only, so the older
        // tail of the buffer comes back into effect.
        recordShown = saveBuffer[saveIndex++] == 1;
        fensaro.mengine.SoundManager.enabled = saveBuffer[saveIndex++] == 1;
        screenId = readInt();
        for(int i = 0; i < 8; i++)
        {
            eventScores[i] = readInt();
            medalCounts[i] = readInt();
        }

        activePlayers = readInt();
        savedActivePlayers = readInt();
        // The playerCount read here bounds the name loop, so the name bytes follow it directly.
        playerCount = readInt();
        for(int player = 0; player < playerCount; player++)
        {
            for(int i = 0; i < 10; i++)
                fensaro.mengine.GameCanvas.memory[getEntryOffset(13) + 11 * player + i] = saveBuffer[saveIndex++];

        }

        currentPlayer = readInt();
        currentLevel = readInt();
        roundStep = readInt();
        eventPlayed = saveBuffer[saveIndex++] == 1;
        return true;
    }

    private int readInt()
    {
        // Rebuilds the int from four little-endian bytes, the reverse of writeInt.
        int value = (((saveBuffer[saveIndex + 3] & 0xff) << 8 | saveBuffer[saveIndex + 2] & 0xff) << 8 | saveBuffer[saveIndex + 1] & 0xff) << 8 | saveBuffer[saveIndex] & 0xff;
        saveIndex += 4;
        return value;
    }

    public static Widget createMessagePanel(int textId, int endTextId)
    {
        Widget group = new Widget();
        group.makeGroup();
        Widget title = new Widget();
        fensaro.mengine.BitmapFont.selectFont(0);
        // Title text 125 is centred on the first fifth of the height. The body box starts a little
        // below two fifths of the height, is two fifths tall and is inset 5 pixels on each side.
        title.setText(125, 0, -1, screenHeight / 5 - fensaro.mengine.BitmapFont.getFontHeight(0) / 2);
        title.centerX(0, screenWidth);
        group.add(title);
        int margin = 4;
        Widget text = new Widget();
        text.setMenuItem(textId, 2, 5, screenHeight * 2 / 5 + margin - 1, screenWidth - 10, screenHeight * 2 / 5 - 4);
        group.add(text);
        return group;
    }

    public static Widget createQuitPanel()
    {
        Widget group = new Widget();
        group.makeGroup();
        Widget text = new Widget();
        fensaro.mengine.BitmapFont.selectFont(0);
        // Text 126 is centred on the whole screen in font 0.
        text.setText(126, 0, -1, -1);
        text.centerX(0, screenWidth);
        text.centerY(0, screenHeight);
        group.add(text);
        return group;
    }

    public static void playSound(int soundId)
    {
        fensaro.mengine.SoundManager.play(soundId, 0);
    }

    /**
     * Image cache indexed by the ids used in createPiece and the font loads. releaseImages
     * replaces it.
     */
    private static Image images[] = new Image[51];
    /**
     * Root widget group of the current screen. It is null from the start message until the menu
     * rebuilds after a scene.
     */
    private Widget panel;
    /**
     * The current screen's list or input widget, read by the key handlers for the selection or
     * value.
     */
    private Widget listPanel;
    private Widget figureA;
    private Widget figureB;
    private Widget figureC;
    private Widget figureD;
    /**
     * Which menu screen is shown, as set by setupScreen. It is saved too, so a resumed tournament
     * knows where it stopped.
     */
    private int screenId;
    public static int language;
    /**
     * -1 while the frame timer is idle. update starts it and measures the splash, title and fidget
     * delays from it.
     */
    private long timerStart = -1L;
    private static boolean tournamentMode;
    /**
     * Score of each of the eight slots in the current event, with Integer.MIN_VALUE for none.
     * Timed levels hold milliseconds.
     */
    private int eventScores[];
    /**
     * Packed medal counts per slot, in the layout addMedal describes.
     */
    private int medalCounts[];
    /**
     * Whether the record screen was opened straight after a game, as opposed to being reopened
     * with back.
     */
    private boolean recordFromGame;
    private static int activePlayers;
    private int savedActivePlayers;
    private static int playerCount;
    private static int currentPlayer;
    /**
     * Memory offset of the name being edited on the name-entry screen.
     */
    private int nameEntryOffset;
    /**
     * Soft keys drawn by paint on top of the panel. Setting one to null makes paint build it
     * again.
     */
    private Widget rightSoftKey;
    private Widget leftSoftKey;
    /**
     * Overlay built by paint while paused and cleared by the next key.
     */
    private Widget pauseOverlay;
    public static boolean debugMode = true;
    /**
     * Event index 0–3. It also picks the score format and the sort direction.
     */
    public static int currentLevel;
    /**
     * Whether an event has finished since name entry. It picks key labels and back-key targets.
     */
    private boolean eventPlayed;
    /**
     * Step within the current event: it starts at initialRoundStep, and 3 means finished.
     */
    private static int roundStep;
    private Random random;
    /**
     * roundStep at the start of the event. generateScores scales opponents by the steps since it,
     * and the back key on the game board returns to the intro from it.
     */
    private int initialRoundStep;
    private static int screenHeight;
    private static int screenWidth;
    private byte saveBuffer[];
    private int saveIndex;
    /**
     * Whether a record screen belongs to the current result. It is saved, and it decides whether
     * back from the standings reopens the record.
     */
    private boolean recordShown;
    /**
     * The entered player who set a new medal record this event, or -1.
     */
    private int medalRecordPlayer;
    /**
     * True once the current result has been written, so the record and standings screens skip a
     * second save.
     */
    private boolean stateSaved;
    /**
     * Set when tournament play began or resumed from the menu flow. It chooses back-key targets
     * and key labels on several screens.
     */
    private boolean backToMenu;
    /**
     * Screen to return to when the exit question is cancelled.
     */
    private int exitReturnScreen;
    /**
     * Set when a menu loses focus. The next key clears it.
     */
    private boolean paused = false;
    /**
     * 0 when idle, 1 when a start is requested and paint shows the message, 2 when update should
     * build the scene.
     */
    private int nextSceneId;
    /**
     * 0 when idle, 1 when a save is requested and paint shows the message, 2 when update should
     * write the store.
     */
    private int transitionPhase;
    /**
     * Weight value chosen on the weight screen and passed to the level-2 scene.
     */
    private int liftWeight;
    public static int menuSoundId;
    public static int danceSoundId;
    public static int happySoundId;
    public static int sadSoundId;
    public static int pos1SoundId;
    public static int neg1SoundId;
    public static int readySoundId;
    public static int goSoundId;
    /**
     * Event scene that receives updates, painting and keys while it is not null.
     */
    private SceneBase activeScene;
    private boolean exitRequested = false;
    /**
     * Height of the title bar from setupScreen, or 0 when the screen has none.
     */
    private int headerHeight;
    /**
     * Bottom bound for centring menu content, set by setupScreen from the front image.
     */
    private int listY;
    public static boolean soundOnFlag = false;
    /**
     * Number of sound slots set up before the menu sounds load.
     */
    private static int slotCount = 8;
}

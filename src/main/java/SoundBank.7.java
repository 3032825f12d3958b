/*
 * Holds the game's shared state in static fields and renders one frame of the world: a five-layer
 * tile map and several object groups, seen through a scrolling camera kept in 8-bit fixed point.
 * paintWorld moves the camera (cancelWidget's position) toward its goal, clamps it to the map and
 * sets the clip. It then refreshes visibility flags, scrolls the background and draws objects in a
 * fixed back-to-front order. addObject files each Sprite2 into a general list and into lists by
 * type. removeObject only flags an object, so drawing and slot reuse must check the removal bit.
 * syncRecordStore saves or restores progress as one record, and its write and read sequences must
 * stay in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SoundBank extends Canvas implements Runnable {

	/**
	 * Opened with createIfNecessary set to true, so the first save creates the store and a read on
	 * an empty store leaves every field unchanged.
	 */
	public static String recordStoreName = "XIII2";

	public static int bonusCount = 0;

	public static int currentLevel2;

	public static int blinkTick = 0;

	public static Sprite buttonSprite;

	public static Sprite baseLayer;

	public static Sprite[] hudSprites;

	public static Sprite2 cancelWidget;

	public static Sprite2 _obhero;

	public static int flashCounter;

	public static boolean awaitingLevel;

	public static boolean hasBonusB;

	public static boolean optionFlagC;

	public static Graphics screenGraphics;

	public static int unlockedLevels;

	public static int itemIndex;

	public static int pageIndex;

	public static int cursorIndex;

	public static int currentLevel;

	public static int itemsCollected;

	public static int maxHealth;

	/**
	 * This and the following per-level arrays are saved and loaded as exactly nine entries each,
	 * so each array needs at least nine elements.
	 */
	public static int[] bestAccuracy;

	public static int[] bestHitRate;

	public static int[] bestItems;

	public static int[] bestDeaths;

	public static int[] bestDifficulty;

	public static int[] bestScores;

	public static byte[] bestStars;

	public static int[] bestTimes;

	public static byte[] bytesH;

	public static byte[] flagsA;

	public static byte[] flagsB;

	public static byte[] flagsC;

	public static byte[] bytesD;

	public static byte[] bytesE;

	public static byte[] bitBuffer;

	public static byte[] flags2;

	public static byte completedCount;

	public static int bonus;

	public static int countB;

	public static int[] levelIds2;

	public static int cursorCol;

	public static int hudMode;

	public static int animationStep;

	public static int cameraIndex;

	public static int dirtyFlag;

	public static Sprite2[] actorGroupA;

	public static int spawnGroup0Size;

	public static Sprite2[] actorGroupB;

	public static int spawnGroup1Size;

	public static Sprite2[] actorGroupC;

	public static int allCount;

	public static Sprite2[] effects;

	public static int effectCount;

	public static Sprite2[] actorGroupE;

	public static int bigCount;

	public static Sprite2[] actorGroupG;

	public static int particleCount;

	public static Sprite2[] actorGroupH;

	public static int spawnGroup7Size;

	public static Sprite2[] actorGroupI;

	public static int spawnGroup8Size;

	public static Sprite2[] actorGroupJ;

	public static int spawnGroup9Size;

	public static Sprite2[] actorGroupK;

	public static int effectCount2;

	public static Sprite2[] actorGroupL;

	public static int spawnGroup11Size;

	public static Sprite2[] actorGroupM;

	public static int spawnGroup12Size;

	public static Sprite2[] actorGroupN;

	public static int spawnGroup13Size;

	public static Sprite2[] actorGroupO;

	public static int spawnGroup14Size;

	public static Sprite2[] actorGroupP;

	public static int spawnGroup15Size;

	public static Sprite2[] actorGroupQ;

	public static int spawnGroup16Size;

	public static Sprite2[] actorGroupR;

	public static int slotIndex;

	public static Sprite2[] actorGroupS;

	public static int menuSlot;

	public static Sprite2[] objectsType106;

	public static int spawnGroup19Size;

	public static Sprite2[] actorGroupU;

	public static int spawnGroup20Size;

	public static Sprite2[] actorGroupV;

	public static int spawnGroup21Size;

	public static boolean bossPresent;

	public static int[] layerWidths;

	public static int[] layerFlags;

	public static short[][] layerTileMaps;

	public static byte[][] layerAttrMaps;

	public static int cellX;

	public static int cellY;

	public static short[] collisionMap;

	public static byte[] frameBytes;

	public static byte[] frameFlags;

	public static short[] entityMap;

	public static byte[] frame2Bytes;

	public static byte[] frame2Flags;

	public static boolean editMode;

	public static int nextObjectId;

	public static int hiddenCount;

	/**
	 * Ids of objects passed to removeObject; in edit mode addObject refuses any new object whose
	 * id appears here.
	 */
	public static int[] flags;

	public static int backupFlagCount;

	public static int[] backupFlags;

	public static boolean autoMode;

	public static int hudDirty;

	public static int cameraTargetX;

	public static int cameraTargetY;

	public static int dragStartX;

	public static int dragStartY;

	private static int clipX;

	private static int clipY;

	private static int clipW;

	private static int clipH;

	public static int cameraX2;

	public static int blinkCounter;

	public static boolean scrollChanged;

	public static boolean recentering;

	/**
	 * Draws one tile of one of the two frame maps; the attr argument picks the map by reference
	 * identity, not by content, so callers must pass frameBytes or frame2Bytes itself.
	 */
	private static void drawCell(Graphics g, int j, int x, int y,
			byte attr[], int maxIndex) {

		// Unlike drawLayerTile, maxIndex is inclusive here.
		if (j < 0 || j > maxIndex) {
			return;
		}

		short tile;
		byte flag;

		if (attr == frameBytes) {
			// The cell byte is masked with 0xFF so values 128 to 255 index the tile table instead
			// of going negative.
			tile = collisionMap[frameBytes[j] & 0xFF];
			flag = frameFlags[j];
		} else {
			tile = entityMap[frame2Bytes[j] & 0xFF];
			flag = frame2Flags[j];
		}

		if (tile < 0 || tile == 65535) {
			return;
		}

		if (attr == frameBytes) {
			// flipped tiles are drawn shifted by one tile size
			if ((flag & 1) != 0) {
				x += 16;
			}

			// Bit 2 shifts the same way vertically; with both bits set the tile lands one tile
			// right and one tile down.
			if ((flag & 2) != 0) {
				y += 16;
			}

			baseLayer.drawTile(g, tile, x, y, flag, 0, 0);
			return;
		}

		if (attr == frame2Bytes) {
			// The second frame map is skipped entirely while its sprite sheet is not loaded.
			if (buttonSprite == null) {
				return;
			}

			if ((flag & 1) != 0) {
				x += 16;
			}

			if ((flag & 2) != 0) {
				y += 16;
			}

			buttonSprite.drawTile(g, tile, x, y, flag, 0, 0);
		}
	}

	/**
	 * Draws one cell of a map layer: the cell's byte, masked to 0..255, selects an entry of
	 * tileMap, and a negative entry means an empty cell. Here maxIndex is an exclusive bound on
	 * the cell index.
	 */
	private static void drawLayerTile(Graphics g, int j, int x, int y,
			byte attr[], int maxIndex, short tileMap[], Sprite layer) {
		if (j < 0 || j >= maxIndex) {
			return;
		}

		short tile;

		if ((tile = tileMap[attr[j] & 0xFF]) < 0 || tile == 65535) {
			return;
		}

		layer.drawTile(g, tile, x, y, 0, 0, 0);
	}

	/**
	 * Draws all five map layers in order 0 to 4, so higher layers paint over lower ones. For
	 * cameraX 37 the origin moves left by 37 % 16 = 5 pixels, startTileX is 2 and cols is (37 +
	 * 207) / 16 - 2 = 13, so 14 columns are drawn to cover the 208-pixel width plus the 5-pixel
	 * offset.
	 */
	private static void drawMap(Graphics g, int x, int y, int cameraX,
			int cameraY) {
		x = x - cameraX % 16;
		y = y - cameraY % 16;

		int startTileX = cameraX / 16;
		int startTileY = cameraY / 16;
		int cols = (cameraX + 208 - 1) / 16 - startTileX;
		int rows = (cameraY + 170 - 1) / 16 - startTileY;

		for (int layer = 0; layer < 5; layer++) {
			for (int row = 0; row <= rows; row++) {
				// k is the row-major cell index and runs through the row one cell at a time; each
				// layer uses its own width, so layers of different sizes share the same camera.
				int k = startTileX + (startTileY + row) * layerWidths[layer];

				int tileY = y + row * 16;

				for (int col = 0; col <= cols; col++) {
					drawLayerTile(g, k, x + col * 16, tileY,
							layerAttrMaps[layer], layerFlags[layer],
							layerTileMaps[layer], hudSprites[layer]);

					k++;
				}
			}
		}
	}

	/**
	 * Derives the clip rectangle from the HUD state: i is the top edge and limitY the height.
	 */
	private static void setupViewport() {
		int i = 0;

		int limitY = 170;

		if (autoMode && hudDirty == 0) {
			// In auto mode with no pending HUD change the view shrinks to a band starting 49
			// pixels down and 112 pixels tall.
			i = 49;
			limitY = 112;
		}

		if (animationStep != -1 && i < 56) {
			// Pushes the top edge down to 56 and shortens the height by the same amount: from the
			// full screen, 170 becomes 114; from the auto band, 112 becomes 105.
			limitY = limitY + i - 56;
			i = 56;
		}

		if (cursorCol > 0) {
			if (clipY < cursorCol * 8) {
				clipY = cursorCol * 8;
			}

			if (clipY + clipH > 170 - cursorCol * 8) {
				clipH = 170 - cursorCol * 8 - clipY;
			}
		}

		clipX = 0;
		clipY = i;
		clipW = 208;
		clipH = limitY;
	}

	private static void paintScene() {
		paintWorld(screenGraphics);
	}

	/**
	 * World size in pixels comes from the map's cell counts at 16 pixels per cell. The camera
	 * position is stored negated, so it ranges from minX up to 0. For example, cellX 20 gives
	 * worldW 320 and minX = -((320 - 208) << 8) = -28672.
	 */
	private static void paintWorld(Graphics g) {
		int screenW = 208;
		int screenH = 170;

		int worldW = cellX * 16;
		int worldH = cellY * 16;

		// camera coordinates are 8-bit fixed point
		int minX = -(worldW - screenW << 8);
		int minY = -(worldH - screenH << 8);
		int maxX = 0;

		int maxY = 0;

		// Three camera modes: auto mode snaps to a fixed target; recentering halves the distance
		// to the goal each frame; otherwise the camera moves one sixth of the way toward the goal
		// each frame.
		if (autoMode) {
			cancelWidget.posX = cameraTargetX;
			cancelWidget.posY = cameraTargetY;
		} else if (recentering) {
			updateCameraTarget();

			cancelWidget.posX = cancelWidget.posX + cameraX2 >> 1;
			cancelWidget.posY = cancelWidget.posY + blinkCounter >> 1;

			// Within 5 whole pixels of the goal the camera snaps onto it, so the halving step
			// finishes instead of creeping by shrinking fractions.
			if (cancelWidget.posX >> 8 >= (cameraX2 >> 8) - 5
					&& cancelWidget.posX >> 8 <= (cameraX2 >> 8) + 5) {
				cancelWidget.posX = cameraX2;
			}

			if (cancelWidget.posY >> 8 >= (blinkCounter >> 8) - 5
					&& cancelWidget.posY >> 8 <= (blinkCounter >> 8) + 5) {
				cancelWidget.posY = blinkCounter;
			}

			// Recentering ends only once both axes sit on the goal at pixel precision.
			if (cancelWidget.posX >> 8 == cameraX2 >> 8
					&& cancelWidget.posY >> 8 == blinkCounter >> 8) {
				recentering = false;
			}

		} else {
			cancelWidget.posX = (5 * cancelWidget.posX + cameraX2) / 6;
			cancelWidget.posY = (5 * cancelWidget.posY + blinkCounter) / 6;
		}

		cancelWidget.posX = cancelWidget.posX;
		// Clearing the low 8 bits rounds the fixed-point position down to a whole pixel, so the
		// map and sprites never draw at fractional offsets.
		cancelWidget.posX &= ~0xff;
		cancelWidget.posX = cancelWidget.posX;

		cancelWidget.posY = cancelWidget.posY;
		cancelWidget.posY &= ~0xff;
		cancelWidget.posY = cancelWidget.posY;

		cancelWidget.posX = cancelWidget.posX;
		cancelWidget.posX &= ~0xff;
		cancelWidget.posX = cancelWidget.posX;

		cancelWidget.posY = cancelWidget.posY;
		cancelWidget.posY &= ~0xff;
		cancelWidget.posY = cancelWidget.posY;

		int alignedX = minX & ~0xff;
		int alignedY = minY & ~0xff;

		// Clamping keeps the view inside the map: 0 is the left or top edge and the aligned
		// minimum is the far edge.
		if (cancelWidget.posX > maxX) {
			cancelWidget.posX = maxX;
		}

		if (cancelWidget.posX < alignedX) {
			cancelWidget.posX = alignedX;
		}

		if (cancelWidget.posY > maxY) {
			cancelWidget.posY = maxY;
		}

		if (cancelWidget.posY < alignedY) {
			cancelWidget.posY = alignedY;
		}

		setupViewport();

		// The visible rectangle in fixed point, with 53248 = 208 << 8 and 43520 = 170 << 8, the
		// screen size.
		cancelWidget.viewBounds[0] = -cancelWidget.posX;
		cancelWidget.viewBounds[1] = -cancelWidget.posY;
		cancelWidget.viewBounds[2] = -cancelWidget.posX + 53248;
		cancelWidget.viewBounds[3] = -cancelWidget.posY + 43520;

		// A box of 208 pixels either side of the hero horizontally and 85 pixels (21760 = 85 << 8)
		// either side vertically.
		cancelWidget.activeBounds[0] = _obhero.posX - 53248;
		cancelWidget.activeBounds[1] = _obhero.posY - 21760;
		cancelWidget.activeBounds[2] = _obhero.posX + 53248;
		cancelWidget.activeBounds[3] = _obhero.posY + 21760;

		scrollChanged = cancelWidget.posX >> 8 != -dragStartY
				|| cancelWidget.posY >> 8 != -dragStartX;
		try {
			Sprite2 o;
			// Groups A and B get fresh visibility flags only when the view has scrolled, while
			// group C is refreshed every frame.
			if (scrollChanged) {
				for (int j = 0; j < spawnGroup0Size; j++) {
					o = j <= actorGroupA.length ? actorGroupA[j] : null;
					if (o != null) {
						o.updateVisibility();
					}
				}
			}

			if (scrollChanged) {
				for (int i = 0; i < 48; i++) {
					o = i <= actorGroupB.length ? actorGroupB[i] : null;
					if (o != null) {
						o.updateVisibility();
					}
				}
			}

			for (int j = 0; j < allCount; j++) {
				o = j <= actorGroupC.length ? actorGroupC[j] : null;
				if (o != null) {
					o.updateVisibility();
				}
			}
		} catch (Exception ex) {
			System.out.println("Update Visibility Flags");
			ex.printStackTrace();
		}

		try {

			// bonusCount, also in fixed point, adds a vertical offset to the background scroll.
			scrollTo(-(cancelWidget.posX >> 8),
					-(cancelWidget.posY >> 8) - (bonusCount >> 8));
			drawBackground();

		} catch (Exception _ex) {
			System.out.println("CDB");
			_ex.printStackTrace();
		}

		g.setClip(clipX, clipY, clipW, clipH);
		g.clipRect(clipX, clipY, clipW, clipH);
		// While flashCounter counts down, the clip area is filled white and no objects are drawn;
		// each painted frame uses up one count.
		if (flashCounter > 0) {
			flashCounter--;

			g.setColor(0xffffff);
			g.fillRect(clipX, clipY, clipW, clipH);
			return;
		}

		try {

			for (int j = 0; j < spawnGroup0Size; j++) {
				Sprite2 o = actorGroupA[j];
				if (o.isVisible(4)) {
					o.draw(g);
				}
			}

			for (int i = 0; i < 48; i++) {
				Sprite2 o = actorGroupB[i];
				// Bit 0x80000000 forces drawing regardless of visibility; group B is hidden
				// altogether in auto mode.
				if (o != null
						&& (((o.stateFlags & 0x80000000) != 0 || o.isVisible(4))) && !autoMode) {
					o.draw(g);
				}
			}

			for (int j = 0; j < spawnGroup13Size; j++) {
				Sprite2 o = actorGroupN[j];
				if (o != null) {

					// 0x80000: object is marked for removal
					if ((o.stateFlags & 0x80000) != 0) {
						// The slot is cleared, but the object is still drawn this one last frame.
						actorGroupN[j] = null;
					}

					if (((o.stateFlags & 0x80000000) != 0 || o.isVisible(4))) {
						o.draw(g);
					}
				}
			}

			// an object of type 96 is drawn last, after the hero
			int lastIndex = -1;

			// The loop runs downward, so lastIndex ends on the lowest index holding a visible
			// type-96 object.
			for (int j = allCount - 1; j >= 0; j--) {
				Sprite2 o = actorGroupC[j];
				// Objects flagged for removal keep their slots until addObject reuses them, so
				// they must be skipped here.
				if (((o.stateFlags & 0x80000) != 0)) {
					continue;
				}

				if (((o.stateFlags & 0x80000000) != 0 || o.isVisible(1))
						&& o != _obhero) {
					if (o.type == 96) {
						lastIndex = j;
					} else {
						o.draw(g);
					}
				}
			}

			_obhero.draw(g);

			if (lastIndex != -1) {
				actorGroupC[lastIndex].draw(g);
			}

			// In auto mode the second frame layer is painted over everything else.
			if (autoMode) {
				renderFrame2();
			}

		} catch (Exception ex) {
			System.out.println("Paint Objects");
			ex.printStackTrace();
		}
	}

	// z: true writes the progress record, false reads it back
	private static void syncRecordStore(boolean z) {
		byte record[] = null;
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration re = r.enumerateRecords(null, null, false);
			if (z) {
				// Fixed part of the layout: 1 + 3 flag bytes, 4 for the saved value, 4 index
				// bytes, 6 x 9 ints, 9 star bytes, 9 time ints and 5 x 7 bytes make 308 bytes. The
				// 9 bytes of bonus, countB and completedCount bring it to 317, leaving 555 bytes
				// of the 872 for bitBuffer, flags2 and bytesH. An overrun throws inside the try,
				// so nothing is written.
				byte[] data = new byte[872];

				int k = 0;
				// byte 0 is always written as 0
				data[k++] = 0;
				data[k++] = awaitingLevel ? (byte) 1 : (byte) 0;
				data[k++] = hasBonusB ? (byte) 1 : (byte) 0;
				data[k++] = optionFlagC ? (byte) 1 : (byte) 0;
				// The read side advances four bytes after each readInt, so the fields written
				// after this one only line up if writeInt also advances k by four.
				k = writeInt(data, k, (short) Sprite2.savedValue);
				data[k++] = (byte) unlockedLevels;
				data[k++] = (byte) cursorIndex;
				data[k++] = (byte) itemIndex;
				data[k++] = (byte) pageIndex;
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestAccuracy[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestHitRate[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestItems[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestDeaths[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestDifficulty[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestScores[l]);
				}
				for (int l = 0; l < 9; l++) {
					data[k++] = bestStars[l];
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestTimes[l]);
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsA[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsB[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsC[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = bytesD[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = bytesE[l];
				}
				for (int l = 0; l < bitBuffer.length; l++) {
					data[k++] = bitBuffer[l];
				}
				for (int l = 0; l < flags2.length; l++) {
					data[k++] = flags2[l];
				}
				k = writeInt(data, k, bonus);
				k = writeInt(data, k, countB);
				data[k++] = completedCount;
				for (int l = 0; l < bytesH.length; l++) {
					data[k++] = bytesH[l];
				}
				// Only the first record is ever used: an existing store is overwritten in place
				// and an empty one gets its first record.
				if (re.hasNextElement()) {
					r.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					r.addRecord(data, 0, data.length);
				}

			} else if (re.hasNextElement()) {
				record = r.getRecord(re.nextRecordId());
				int offset = 0;
				// Skips byte 0, which the writer always sets to zero.
				offset++;
				awaitingLevel = record[offset++] != 0;
				hasBonusB = record[offset++] != 0;
				optionFlagC = record[offset++] != 0;
				Sprite2.savedValue = readInt(record, offset);
				offset += 4;
				unlockedLevels = record[offset++] & 0xff;
				cursorIndex = record[offset++] & 0xff;
				itemIndex = record[offset++] & 0xff;
				pageIndex = record[offset++] & 0xff;
				// A saved cursor of 9 or more maps to the last entry of levelIds2, keeping the
				// lookup in range.
				if (cursorIndex >= 9) {
					currentLevel = levelIds2[8];
				} else {
					currentLevel = levelIds2[cursorIndex];
				}
				for (int i = 0; i < 9; i++) {
					bestAccuracy[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestHitRate[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestItems[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestDeaths[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestDifficulty[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestScores[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestStars[i] = record[offset++];
				}
				for (int i = 0; i < 9; i++) {
					bestTimes[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 7; i++) {
					flagsA[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					flagsB[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					flagsC[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					bytesD[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					bytesE[i] = record[offset++];
				}
				for (int i = 0; i < bitBuffer.length; i++) {
					bitBuffer[i] = record[offset++];
				}
				for (int i = 0; i < flags2.length; i++) {
					flags2[i] = record[offset++];
				}
				bonus = readInt(record, offset);
				offset += 4;
				countB = readInt(record, offset);
				offset += 4;
				completedCount = record[offset++];
				for (int i = 0; i < bytesH.length; i++) {
					bytesH[i] = record[offset++];
				}
			}
			// The store is closed in its own try so a failure while reading or writing still
			// releases it.
			re.destroy();
		} catch (Exception ex) {
			System.out.println("error 1 in recordstore");
			ex.printStackTrace();
		}
		try {
			if (r != null) {
				r.closeRecordStore();
			}
		} catch (Exception ex2) {
			System.out.println("error 2 in recordstore");
			ex2.printStackTrace();
		}
		System.gc();
	}

	/**
	 * In edit mode every call takes the next id, even when the object is then rejected. So ids
	 * depend only on how many objects were added before it, and the order of addObject calls must
	 * be the same on every load for recorded removals to match.
	 */
	public static void addObject(Sprite2 obj) {
		if (editMode) {
			obj.id = nextObjectId++;

			// Only the first backupFlagCount entries of both lists are compared, so removals
			// recorded beyond that count never block an object.
			for (int i = 0; i < backupFlagCount; i++) {
				if (obj.id == backupFlags[i] || obj.id == flags[i]) {
					return;
				}
			}
		} else {
			// Id -1 makes removeObject leave no record, so this object is not blocked when it is
			// added again.
			obj.id = -1;
		}

		if (obj.layer == -1) {
			if (spawnGroup0Size < 48) {
				actorGroupA[spawnGroup0Size] = obj;
				spawnGroup0Size++;
			} else {
				actorGroupA[spawnGroup0Size] = null;
				spawnGroup0Size--;
			}

			return;
		}

		if (obj.layer == 0) {
			// Group B is a ring of 48 slots: the 49th object (count 48) overwrites slot 0, the
			// oldest entry.
			actorGroupB[spawnGroup1Size % 48] = obj;
			spawnGroup1Size++;
			return;
		}

		// Group C holds at most 100 objects. When full, the slot of the first object flagged for
		// removal is taken over.
		if (allCount >= 100) {
			// reuse the slot of an object marked for removal
			int i = 0;
			while (i < allCount) {
				if ((actorGroupC[i].stateFlags & 0x80000) != 0) {
					System.out
							.println("iobjects[j]._flags & DEF.FLAG_TO_BE_REMOVE");
					actorGroupC[i] = obj;
					break;
				}
				i++;
			}

			int j = i;
			// If no slot was free, every type 139, 7 or 64 object is flagged for removal to make
			// room later; the new object itself is not put in group C on this call.
			if (j == allCount) {
				i = 0;
				while (i < allCount) {
					if (actorGroupC[i].type == 139
							|| actorGroupC[i].type == 7
							|| actorGroupC[i].type == 64) {
						removeObject(actorGroupC[i]);
					}
					i++;
				}
			}
		} else {
			actorGroupC[allCount] = obj;
			allCount++;
		}

		// Type bit 0x100 also lists the object in effects, independent of the group C outcome
		// above.
		if ((obj.type & 0x100) != 0) {
			effects[effectCount] = obj;
			effectCount++;
		}

		if (editMode) {
			if (obj.type == 1044) {
				actorGroupE[bigCount] = obj;
				bigCount++;
			}
			if (obj.type == 65) {
				actorGroupJ[spawnGroup9Size] = obj;
				spawnGroup9Size++;
			}
			if (obj.type == 159 || obj.type == 160 || obj.type == 161 || obj.type == 123
					|| obj.type == 122 || obj.type == 125 || obj.type == 140
					|| obj.type == 119) {
				// groupIndex records the object's position in actorGroupK so the object can locate
				// its own entry.
				obj.groupIndex = effectCount2;
				actorGroupK[effectCount2] = obj;
				effectCount2++;
			}
			if (obj.type == 81) {
				actorGroupL[spawnGroup11Size] = obj;
				spawnGroup11Size++;
			}
			if (obj.type == 104) {
				actorGroupM[spawnGroup12Size] = obj;
				spawnGroup12Size++;
			}
			if (obj.type == 86) {
				actorGroupN[spawnGroup13Size] = obj;
				spawnGroup13Size++;
			}
			if (obj.type == 89) {
				actorGroupO[spawnGroup14Size] = obj;
				spawnGroup14Size++;
			}
			if (obj.type == 93) {
				actorGroupP[spawnGroup15Size] = obj;
				spawnGroup15Size++;
			}
			if (obj.type == 106) {
				objectsType106[spawnGroup19Size] = obj;
				spawnGroup19Size++;
			}
			if (obj.type == 117) {
				actorGroupU[spawnGroup20Size] = obj;
				spawnGroup20Size++;
			}
			if (obj.type == 120) {
				actorGroupV[spawnGroup21Size] = obj;
				spawnGroup21Size++;
			}
		} else {
			if (obj.type == 86) {
				actorGroupN[spawnGroup13Size] = obj;
				spawnGroup13Size++;
			}
			if (obj.type == 119 || obj.type == 122 || obj.type == 125 || obj.type == 140
					|| obj.type == 123) {
				obj.groupIndex = effectCount2;
				actorGroupK[effectCount2] = obj;
				effectCount2++;
			}
			if (obj.type == 139) {
				System.out.println("obj._type == OBJTYPE.PLUNGER 518");
				// Group G caps at index 19: once 19 entries exist, every further object of this
				// type overwrites slot 19.
				if (particleCount > 19) {
					particleCount = 19;
				}
				actorGroupG[particleCount] = obj;
				if (particleCount < 19) {
					particleCount++;
				}
			}
			if (obj.type == 64) {
				actorGroupH[spawnGroup7Size] = obj;
				spawnGroup7Size++;
			}
			if (obj.type == 121) {
				actorGroupI[spawnGroup8Size] = obj;
				spawnGroup8Size++;
			}
			if (obj.type == 95) {
				actorGroupQ[spawnGroup16Size] = obj;
				spawnGroup16Size++;
				// Type 95 objects cycle through four slots, so the fifth replaces the first.
				if (spawnGroup16Size >= 4) {
					spawnGroup16Size = 0;
				}
			}
			if (obj.type == 96) {
				actorGroupR[slotIndex] = obj;
				slotIndex++;
			}
			if (obj.type == 101) {
				actorGroupS[menuSlot] = obj;
				menuSlot++;
			}
		}
	}

	/**
	 * Nothing is removed from any array; the 0x80000 bit makes drawing skip the object and lets
	 * addObject reuse its group C slot. Ids of objects placed in edit mode go into flags, but only
	 * while there is room, so extra removals are not remembered. Null is ignored.
	 */
	public static void removeObject(Sprite2 obj) {
		if (obj == null) {
			return;
		}

		if (obj.id != -1) {
			if (hiddenCount < flags.length) {
				flags[hiddenCount++] = obj.id;
			}
		}

		obj.stateFlags |= 0x80000;
		bossPresent = true;
	}

}

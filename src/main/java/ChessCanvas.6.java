import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class ChessCanvas extends FullCanvas implements Runnable {
	static String userName;

	private static final void loadGame(int record) {
		byte[] rec;
		showNotice(getText(1, 90));
		gameOver = false;
		releaseData();
		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			rec = store.getRecord(record);
			store.closeRecordStore();
		} catch (Exception e) {
			rec = null;
		}
		// The store is opened with the create flag, so a missing store is created. A missing
		// record or any store error leaves rec null, and only the bishop table is reset.
		if (rec == null) {
			initBishopTable(blackBishopTable);
			return;
		}
		// saveRecord always writes 2 into byte 1, so such records take the short layout read by
		// applyRecord. Every other record is parsed below as a full game.
		if (rec[1] == 2) { // record written by saveRecord
			applyRecord(rec, record);
			return;
		}
		demoMode = false;
		initBishopTable(blackBishopTable);
		int idx = 0;
		byte version = rec[idx++]; // record format version
		idx++;
		idx += 3 * 2;
		// Version 6 headers are two bytes shorter here. Every later field is located from this
		// offset, so the adjustment has to happen before the fixed 15-byte skip.
		if (version == 6)
			idx -= 2;
		idx += 15;
		idx = unpackHeader(rec, idx, true);
		lastMoveCount = rec[idx++] & 0xFF;
		// Counts are 16-bit little-endian: bytes 0x2C, 0x01 give 300. Masking the high byte keeps
		// a negative byte from setting higher bits.
		lastMoveCount |= ((rec[idx++] & 0xFF) << 8) & 0xFF00;
		moveCount = rec[idx++] & 0xFF;
		moveCount |= ((rec[idx++] & 0xFF) << 8) & 0xFF00;
		// Version 8 and later store a running total. Subtracting lastMoveCount leaves only the
		// extra entries: a total of 50 with 42 moves gives 8. Only a positive result triggers
		// skipCaptured.
		if (version >= 8)
			captureCount = ((rec[idx++] & 0xFF) | (((rec[idx++] & 0xFF) << 8) & 0xFF00))
					- lastMoveCount;
		else
			captureCount = 0;
		if (version >= 9) {
			nameLength = rec[idx++];
			idx += 3;
			for (int i = 0; i < 3; i++)
				playerName[i] = rec[idx++];
		} else {
			// Before version 9 there are no name fields, so nameLength takes the version byte and
			// playerName is zeroed.
			nameLength = version;
			for (int i = 0; i < 3; i++)
				playerName[i] = 0;
		}
		if (version >= 10) {
			optionLevel = rec[idx++];
			hintLevel = rec[idx++];
		}

		if (captureCount > 0) {
			idx = skipCaptured(rec, idx);
		}

		// each move is stored as two little-endian ints
		for (int i = 0; i < lastMoveCount; i++) {
			// Each move takes 8 bytes, so lastMoveCount moves consume 8 × lastMoveCount bytes.
			// Bytes 0x10, 0x27, 0, 0 give 10000. The masks drop the sign extension from byte
			// promotion.
			moveFrom[i] = rec[idx++] & 0xFF;
			moveFrom[i] |= (rec[idx++] << 8) & 0xFF00;
			moveFrom[i] |= (rec[idx++] << 16) & 0xFF0000;
			moveFrom[i] |= (rec[idx++] << 24) & 0xff000000;
			moveTo[i] = rec[idx++] & 0xFF;
			moveTo[i] |= (rec[idx++] << 8) & 0xFF00;
			moveTo[i] |= (rec[idx++] << 16) & 0xFF0000;
			moveTo[i] |= (rec[idx++] << 24) & 0xff000000;
		}

		Object saved = null;
		drawMenu(1);
		resetSession();
		elapsedTime = 0L;
		bonusTime = 0L;
		if (phase != 3)
			phase = 4;
		// moveCount restarts at zero here, while lastMoveCount still holds the number of stored
		// moves.
		moveCount = 0;
		engineColor = 0;
		if (gameMode2 == 1)
			sideToMove = 0;
		turnParity = 1;
		resetTimers();
		int last = -1;
		int count = 0;
		for (int i = 0; i < openingBook2.length; ++i)
			if (bookCandidates[i]) {
				++count;
				last = i;
			}
		// A book message is set only when exactly one candidate remains, and last is that
		// candidate's index. bookCandidates must be at least as long as openingBook2.
		if (count == 1)
			bookMessage = getText(2, last);
		lastMove = 0L;
		if (lastMoveCount > 0) {
			// moveTo is an int widened to long, so a negative stored value stays negative.
			lastMove = moveTo[lastMoveCount - 1];
			previousMove = lastMove;
		}
		System.gc();
	}

	private static final void deleteRecord(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			store.deleteRecord(index);
			store.closeRecordStore();
			// Success is reported only when open, delete and close all succeed. Any failure is
			// ignored silently.
			reportResult(3);
		} catch (Exception e) {
		}
	}

	private static final boolean saveRecord(boolean isNew, int index,
			String name) {
		// A new slot (index 0 or below) is refused once menuCounts[2] reaches 10.
		if (index <= 0 && menuCounts[2] >= 10) {
			startTransition(92, 0, 5000, 4);
			return false;
		}
		int idx = 0;
		final int dataLen = 40;
		byte[] rec = new byte[dataLen];
		// Layout: byte 0 is version 6 and byte 1 is the marker 2 that loadGame routes to
		// applyRecord. Bytes 2–16 hold the name, 17 randomIndex and 18 levelIndex2. Bytes 19–26
		// hold savedTime and 27–34 elapsed, both big-endian. Bytes 35–38 hold the low 32 bits of
		// elapsedTime, and byte 39 stays 0.
		rec[idx++] = 6;
		rec[idx++] = 2;
		// getBytes uses the platform default encoding. The result must fit the 15-byte name slot,
		// or every later field shifts and the array overruns.
		byte[] nameBytes = name.getBytes();
		for (int i = 0; i < nameBytes.length; i++)
			rec[idx++] = nameBytes[i];
		// Pads the name slot to exactly 15 bytes; unused bytes stay 0.
		idx += 15 - nameBytes.length;
		rec[idx++] = (byte) randomIndex;
		rec[idx++] = (byte) levelIndex2;
		rec[idx++] = (byte) ((savedTime >> 56) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 48) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 40) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 32) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 24) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 16) & 0xff);
		rec[idx++] = (byte) ((savedTime >> 8) & 0xff);
		rec[idx++] = (byte) (savedTime & 0xff);
		rec[idx++] = (byte) ((elapsed >> 56) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 48) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 40) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 32) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 24) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 16) & 0xff);
		rec[idx++] = (byte) ((elapsed >> 8) & 0xff);
		rec[idx++] = (byte) (elapsed & 0xff);
		rec[idx++] = (byte) ((elapsedTime >> 24) & 0xff);
		rec[idx++] = (byte) ((elapsedTime >> 16) & 0xff);
		rec[idx++] = (byte) ((elapsedTime >> 8) & 0xff);
		rec[idx++] = (byte) (elapsedTime & 0xff);

		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			if (!isNew) {
				store.setRecord(index, rec, 0, rec.length);
			} else {
				store.enumerateRecords(null, null, false);

				store.addRecord(rec, 0, rec.length);

			}
			store.closeRecordStore();
			reportResult(2);
		} catch (Exception e) {
			rec = null;
			System.gc();
			startTransition(91, -1, 5000, 19);
			return false;
		}
		rec = null;
		System.gc();
		return true;
	}

	private static final void applyRecord(byte[] data, int index) {
		int idx = 0;
		byte version = data[idx++]; // record format version
		idx++;
		idx += 15; // space reserved for the name
		// Reading starts at offset 17, after version, marker and the 15-byte name, matching
		// saveRecord.
		randomIndex = data[idx++] & 0xff;
		levelIndex2 = data[idx++];
		savedTime = 0;
		for (int i = 0; i < 8; i++)
			savedTime = (savedTime << 8) + (data[idx++] & 0xff);
		elapsed = 0;
		for (int i = 0; i < 8; i++)
			elapsed = (elapsed << 8) + (data[idx++] & 0xff);
		// The four bytes saveRecord took from elapsedTime are read back here into hashE.
		hashE = 0;
		for (int i = 0; i < 4; i++)
			hashE = (hashE << 8) + (data[idx++] & 0xff);
		data = null;
		System.gc();
		demoMode = true;
		startGame(randomIndex);
	}

	private static final void drawSlotBox(int x, int y, int w, int h,
			int pivot1, int pivot2, boolean windowMode) {
		boolean fullInfo = true;
		int maxRows;
		int lbState;
		// The listed phases show five rows and highlight when dialogState is 1. Other phases show
		// three rows and highlight when dialogState is 2.
		switch (phase) {
		case 18:
		case 47:
			maxRows = 5;
			lbState = 1;
			break;
		case 24:
			maxRows = 5;
			lbState = 1;
			break;
		default:
			maxRows = 3;
			lbState = 2;
			break;
		}
		graphics.setColor(0xFF0031B5);
		graphics.drawLine(x + 1, y, x + w - 1, y);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + 1, pivot1, x + w - 1, pivot1);
		graphics.drawLine(x + 1, pivot2, x + w - 1, pivot2);
		graphics.drawLine(x, y + 1, x, y + h - 2);
		graphics.drawLine(x + w, y + h - 2, x + w, y + 1);
		if (windowMode) {
			graphics.setColor(0xFF0063FF);
			graphics.fillRect(x + 1, y + 1, w - 1, pivot1 - y - 1);
			graphics.fillRect(x + 1, pivot2 + 1, w - 1, y + h - pivot2 - 2);
		}
		if (pivot1 != pivot2) {
			int arrowY;
			// scroll-up arrow
			if ((phase != 20 && entryCount > 1) || (phase == 20 && pageOffset != 0)) {
				// In phase 20 the up arrow depends on pageOffset. Other phases show both arrows
				// whenever entryCount exceeds 1.
				graphics.setColor(0xFF0031B5);
				// Four lines widening 1, 3, 5 and 7 pixels draw the tip first; the down arrow
				// reverses the order.
				arrowY = y + 2;
				graphics.drawLine(x + w / 2, arrowY, x + w / 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 1, arrowY, x + w / 2 + 1, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 2, arrowY, x + w / 2 + 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 3, arrowY, x + w / 2 + 3, arrowY);
			}
			// scroll-down arrow
			if ((phase != 20 && entryCount > 1)
					|| (phase == 20 && entryCount > maxRows - 1
							&& dialogState < entryCount && entryCount > pageOffset
							+ maxRows)) {
				graphics.setColor(0xFF0031B5);
				arrowY = pivot2 + 1 + 1;
				graphics.drawLine(x + w / 2 - 3, arrowY, x + w / 2 + 3, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 2, arrowY, x + w / 2 + 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 1, arrowY, x + w / 2 + 1, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2, arrowY, x + w / 2, arrowY);
			}
			if (fullInfo && useAltLayout)
			{
				int infoY = y + h + 12;
				drawLabel(getText(1, 78), x, infoY, 6, 1);
				infoY += 14;
				drawLabel(getText(1, 79), x, infoY, 6, 1);
				infoY += 14;
				drawLabel(getText(1, 80), x, infoY, 6, 1);
			}
			// Draws at most maxRows entries starting at pageOffset. Since row equals i -
			// pageOffset, cursorOffset and that expression address the same 14-pixel slot starting
			// at y + 7.
			for (int row = 0, i = pageOffset; i < entryCount && row != maxRows; ++i, ++row) {
				if (row == cursorOffset && dialogState == lbState) {
					graphics.setColor(0xFFFFFFFF);
					graphics
							.fillRect(x, y + 2 + 5 + 14 * cursorOffset, w,
									14);
					graphics.setColor(0xFF0031B5);
					graphics
							.drawRect(x, y + 2 + 5 + 14 * cursorOffset, w,
									14);
					if (fullInfo)
					{
						if (!useAltLayout) {
							textPainter.setStyle(6);
							textPainter.drawText(graphics, ByteStringUtil
									.toText(entryNames[i]), x + 12, y + 2 + 7
									+ 14 * (i - pageOffset) + 1, 0);
							if (pieceTypes[i] == 2)
								textPainter.drawText(graphics, getText(1, 32)
										.substring(0, 1), x + w, y + 2 + 7
										+ 14 * (i - pageOffset) + 1, 8);
							if (pieceTypes[i] == 1) {
								// Details go below the box from y + h + 12, one 14-pixel line
								// each, with values at x + 56.
								int infoY = y + h + 12;
								drawLabel(getText(1, 34), x + 0, infoY, 6, 1);
								drawLabel(ByteStringUtil
										.toText(pieceNames[i]), x + 56, infoY,
										6, 1);
								infoY += 14;
								if (maxRows == 5) {
									drawLabel(getText(1, 35), x + 0, infoY, 6, 1);
									drawLabel(pieceValues[i] + "", x + 56, infoY,
											6, 1);
									infoY += 14;
									if (pieceFlags[i] != 0) {
										drawLabel(getText(1, 37), x + 0, infoY, 6,
												1);
										// Negative flags use text 38. A positive flag n selects
										// table 0 entry 62 + n, so flag 1 maps to 63.
										drawLabel(
												pieceFlags[i] < 0 ? getText(1, 38)
														: getText(0,
																63 + pieceFlags[i]
																		- 1), x + 56,
												infoY, 6, 1);
										infoY += 14;
										if (pieceFlags[i] > 0) {
											drawLabel(getText(1, 39), x + 0, infoY,
													6, 1);
											drawLabel(pieceLevels[i] <= 0 ? getText(
													1, 48) : (pieceLevels[i] + ""
													+ getText(1,
															pieceLevels[i] > 1 ? 47
																	: 46)), x + 56,
													infoY, 6, 1);
											infoY += 14;
										}
									}
								} else if (maxRows != 5 && pieceFlags[i] != 0) {
									drawLabel(getText(1, 37), x + 0, infoY, 6, 1);
									drawLabel(
											(pieceFlags[i] < 0 ? getText(1, 38)
													: getText(0, 63
															+ pieceFlags[i] - 1))
													+ (pieceFlags[i] < 0 ? ""
															: (", " + (pieceLevels[i] <= 0 ? (getText(
																	1, 48)
																	.substring(0, 3) + ".")
																	: (pieceLevels[i] + "\"")))),
											x + 56, infoY, 6, 1);
									infoY += 14;
								} else {
									drawLabel(getText(1, 35), x + 0, infoY, 6, 1);
									drawLabel(pieceValues[i] + "", x + 56, infoY,
											6, 1);
									infoY += 14;
								}
							} else {
								int infoY = y + h + 12;
								drawLabel(getText(1, 87), x + 0, infoY, 6, 1);
								infoY += 14;
								drawLabel(getText(1, 23), x + 0, infoY, 6, 1);
								infoY = y + h + 12;
								drawLabel(gameCounts[i] + "/" + 10,
										x + 56, infoY, 6, 1);
								infoY += 14;
								drawLabel(bonusCounts[i] + "", x + 56, infoY, 6, 1);
								infoY += 14;
							}
						} else {
							textPainter.setStyle(6);
							textPainter.drawText(graphics, ByteStringUtil
									.toText(optionTextsA[i])
									+ "-"
									+ ByteStringUtil.toText(optionTextsB[i]),
									x + 2, y + 2 + 7 + 14
											* (i - pageOffset) + 1, 0);
							int infoY = y + h + 12;
							drawLabel(ByteStringUtil.toText(optionTextsA[i]),
									x + 50, infoY, 6, 1);
							drawLabel(ByteStringUtil.toText(optionTextsB[i]),
									x + 50, infoY + 14, 6, 1);
							drawLabel(ByteStringUtil.toText(optionTextsC[i]),
									x + 50, infoY + 2 * 14, 6, 1);

						}
					}
				} else {
					graphics.setColor(0xFF0063FF);
					graphics.fillRect(x, y + 2 + 5 + 14 * (i - pageOffset),
							w, 14);
					graphics.setColor(0xFF0031B5);
					graphics.drawRect(x, y + 2 + 5 + 14 * (i - pageOffset),
							w, 14);
					if (!useAltLayout) {
						textPainter.setStyle(0);
						textPainter.drawText(graphics, ByteStringUtil
								.toText(entryNames[i]), x + 12, y + 2 + 7 + 4
								+ 14 * (i - pageOffset) + 1,
								6);
						if (pieceTypes[i] == 2)
							textPainter.drawText(graphics, getText(1, 32)
									.substring(0, 1), x + w, y + 2 + 7 + 4
									+ 14 * (i - pageOffset) + 1, 10);
					} else {
						textPainter.setStyle(0);
						textPainter.drawText(graphics, ByteStringUtil
								.toText(optionTextsA[i])
								+ "-"
								+ ByteStringUtil.toText(optionTextsB[i]), x + 2,
								y + 2 + 7 + 4 + 14 * (i - pageOffset) + 1,
								6);
					}
				}
			}
		}
	}

	private final void drawHeader(int headerText, int dataText, int x, int y,
			int alignment) {
		clearScreen();
		if (headerText >= 0) {
			if (headerText == 96)
				headerPainter.setStyle(1);
			else
				headerPainter.setStyle(0);
			headerPainter.drawShadowText(graphics, getText(1, headerText), 88,
					20, 1);
		}
		textPainter.setStyle(2);

		textPainter.drawShadowText(graphics, getText(1, dataText), x, y,
				alignment);
		if (dataText == 97) {
			textPainter.drawText(graphics, userName, 123, 71, 8);
		}
		// With a single page, currentPage 0 takes the first branch, so the last-page keys never
		// show.
		if (currentPage == 0) {
			setSoftKeys(83, 3);
		} else if (currentPage == pageCount - 1) {
			setSoftKeys(5, 84);
		} else {
			setSoftKeys(83, 84);
		}
	}

	private final void drawTextPage(int overlaySize, int baseIndex, int helpText,
			int helpCount, int x, int y, int dispHeight) {
		int posY = 20;
		int offset = 0;
		clearScreen();
		String titleText = getText(baseIndex, helpText);
		// A title with a line break is raised 7 pixels, half the 14-pixel line step.
		if (titleText.indexOf('\n') >= 0) {
			offset = 7;
		}
		headerPainter.setStyle(0);
		headerPainter.drawTextLines(graphics, titleText, 88, posY - offset, 14,
				1);
		statusText = getText(1, overlaySize + currentPage);
		int index2 = 48;
		// statusText must contain at least one line break. The loop body runs before the check,
		// and with none substring(0, -1) throws.
		int index = statusText.indexOf('\n');
		String tempString = "";
		String remaining = statusText;
		int lineCount = 0;
		do {
			tempString = remaining.substring(0, index);
			remaining = remaining.substring(index + 1);
			// A line holding only "~" is replaced by the user name label.
			if (tempString.compareTo("~") == 0) {
				tempString = getText(1, 64) + ": " + userName;
			}
			textPainter.setStyle(2);
			textPainter.drawText(graphics, tempString, x, index2, y);
			index = remaining.indexOf('\n');
			index2 += dispHeight;
		} while (index != -1);
		textPainter.setStyle(2);
		textPainter.drawText(graphics, remaining, x, index2, y);
		if (overlaySize == 107 && currentPage == 0) {
			spriteSheets[4].drawSprite(graphics, 0, 15 + 120, 65 + 80, 0);
			spriteSheets[4].drawSprite(graphics, 3, 3 + 96, 65 + 96, 0);
		}
		if (currentPage == 0) {
			setSoftKeys(83, 3);
		} else if (currentPage == helpCount - 1) {
			setSoftKeys(5, 84);
		} else {
			setSoftKeys(83, 84);
		}
	}

	private final void drawStatsPage(int headerText) {
		int index = 0, index2;
		String tempString;
		clearScreen();
		statusText = getText(1, headerText + currentPage);
		index2 = 54;
		int index0 = 68;
		// The text must hold at least three '%' separators: title, subtitle, then entries. Fewer
		// makes substring throw.
		int index1 = statusText.indexOf('%');
		String headerTitle = statusText.substring(0, index1);
		String remaining = statusText.substring(index1 + 1);
		textPainter.setStyle(2);
		headerPainter.setStyle(0);
		headerPainter.drawText(graphics, headerTitle, 88, 20, 1);
		index1 = remaining.indexOf('%');
		headerTitle = remaining.substring(0, index1);
		remaining = remaining.substring(index1 + 1);
		headerPainter.drawText(graphics, headerTitle, 88, 36, 1);
		index1 = remaining.indexOf('%');
		// entries alternate between a left and a right column
		do {
			tempString = remaining.substring(0, index1);
			remaining = remaining.substring(index1 + 1);
			if (tempString.compareTo("~") == 0) {
				tempString = getText(1, 64) + ": " + userName;
			}
			// Even entries sit at x 54 and odd ones at x 62. The row advances after each odd
			// entry, so entries pair up on one 14-pixel row.
			if ((index & 0x01) == 0)
				textPainter.drawText(graphics, tempString, index2, index0,
						8);
			else
				textPainter.drawText(graphics, tempString, index2 + 8, index0,
						4);
			index1 = remaining.indexOf('%');
			if ((index & 0x01) == 1)
				index0 += 14;
			++index;
		} while (index1 != -1);
		textPainter.setStyle(2);
		if ((index & 0x01) == 0) {
			textPainter.drawText(graphics, remaining, index2, index0, 8);
		} else {
			textPainter.drawText(graphics, remaining, index2 + 8, index0, 4);
		}
		if (currentPage == 0) {
			setSoftKeys(83, 3);
		} else if (currentPage == 4) {
			setSoftKeys(5, 84);
		} else {
			setSoftKeys(83, 84);
		}
	}

	private final void drawOptionsPage() {
		clearScreen();
		int y = 0;
		int h = 20;
		headerPainter.setStyle(0);
		headerPainter.drawText(graphics, getText(1, 40), 88, y + 3,
				1);
		y += h + 10;
		textPainter.setStyle(0);
		textPainter.drawText(graphics, getText(1, 41), 88, y + 3,
				1);
		y += h + 10;
		for (int i = 0; i < 4; i++) {
			// The entry equal to pieceType is drawn in style 2 to mark the current choice.
			drawLabel(getText(1, 42 + i), 88, y, 3, i == pieceType ? 2 : 1);
			y += 16;
		}
		setSoftKeys(-1, 4);
	}

	static boolean showSplash = true;
	static boolean promptPending = false;
	static boolean soundOn = false;
	static boolean dirty = false;
	static boolean gameOver = false;
	static boolean useAltLayout = false;
	static int selectedIndex = 0;
	static int tickCount = 0;
	static boolean paused = false;
	static boolean musicOn = true;
	static int screenIndex = 0;
	static int lastScreen = 0;
	static byte optionLevel = 0;
	static int difficulty = 1;
	static int hintLevel = 0;
	static int maxMoves = 10;
	static int indexBase = ((ChessCanvas) null).indexLimit - 1;
	static short[] offsetTable = { 0, 100, -100, 310, -310, 0, 0, 500, -500,
			900, -900, 325, -325, 0 };
	static Painter[] spriteSheets;
	static Painter textPainter;
	static Painter headerPainter;
	static int phase = 0;
	static int currentPage = 0;
	static int pageCount = 0;
	static String copyrightText = "\u00a9 2004 Northwind.\nAll Rights Reserved.\nNorthwind and the Northwind\nlogo are trademarks\nof Northwind in the\nUS and/or other\ncountries. Chessmaster\nis a registered trademark\nof Contoso in the\nUS and/or other\ncountries";

	static byte savedFlag = 0;
	static byte[] pieceCodes = new byte[48];
	static int turnParity;
	static int blackCastled;
	static byte[] blackBishopTable;
	static String statusText;
	static int[] moveFrom;
	static int[] moveTo;
	static int moveCount;
	static int lastMoveCount;
	static int captureCount;
	static byte sideToMove;
	static byte engineColor;
	static long elapsedTime;
	static long bonusTime;
	static long hashE;
	static byte gameMode2;
	static long lastMove;
	static long previousMove;
	static Graphics graphics;
	private static byte[] playerName;
	private static byte nameLength;
	static int pageOffset;
	static int cursorOffset;
	static int entryCount;
	static byte[][] entryNames;
	static int[] pieceValues;
	static byte[][] pieceNames;
	static byte[] pieceTypes;
	static byte[] gameCounts;
	static long[] bonusCounts;
	static byte[] pieceFlags;
	static int[] pieceLevels;
	static int pieceType;
	static byte[][] openingBook2;
	static boolean[] bookCandidates;
	static String bookMessage;
	static int dialogState;
	static int[] menuCounts;
	static boolean demoMode;
	static long savedTime;
	static long elapsed;
	static int randomIndex;
	static int levelIndex2;
	static byte[][] optionTextsA;
	static byte[][] optionTextsB;
	static byte[][] optionTextsC;

}

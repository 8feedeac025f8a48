import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	private static Object[] objectCache;
	private static byte[] dataBuffer;
	private static DataInputStream dataStream;

	// 이미지 및 폰트 리소스 배열
	private static Font font;
	private static Image[] images;

	private static byte mode;
	public static byte lineHeight;
	public static int[] coordStack;
	public static int[] fadeTable;
	public static Actor currentModel;
	public static Widget costModel;
	public static Actor currentPiece;
	public static Actor currentTask;
	public static int byteIndex;
	public static int keyState;
	public static int bestScore3;
	public static int[] itemIds;
	public static int entryCounter;
	public static int entryIndexA;
	public static int entryIndexB;
	public static int anchorX2;
	public static int anchorY2;
	public static int blockedMask2;
	public static int[] blockedMask;
	public static int[] coords;
	public static int menuHeight;
	public static int menuWidth;
	public static int[] menuIndices;
	public static boolean blinking;
	public static int bestTarget;
	public static Object[][] dataTable;
	public static int budget;
	public static int[] indexStack;
	public static int failures;
	public static byte alignment;
	public static boolean[] enabledItems;
	public static byte playerState;
	public static boolean isWinning;
	public static boolean isLosing;
	public static byte[] kindTable;
	public static byte difficulty2;
	public static int stage;
	public static int gameMode;
	public static byte cursorMode;
	public static boolean canContinue;
	public static boolean cameraCapped;
	public static boolean isDirty;
	public static byte excludedKind;
	public static byte lastInput;
	public static boolean followingPath;
	public static boolean flagChanged;
	public static Actor bottomPanel;
	public static Actor menuBackItem;
	public static Widget activePart;
	public static Widget[] arrowButtons;
	public static Widget[] arrowSprites;
	public static Widget[] iconSprites;
	public static int choiceCount;
	public static int choiceRows;
	public static int colorB;
	public static int chapter;
	public static int gridWidth;
	public static int bestScore2;
	public static int[] gridOffsets;
	public static int currentIndex;
	public static int lastSide;
	public static boolean active;
	public static boolean autoTarget;
	public static boolean awaitingRetry;
	public static boolean isBlocked;
	public static boolean isTouching;
	public static boolean firstMove;
	public static int[][] bonusTable;
	public static boolean bonusA;
	public static boolean bonusB;
	public static int comboCount2;
	public static int hitCount2;
	public static int[] itemIds2;
	public static Actor[] entities;
	public static Actor[] actorTemplates;
	public static Actor[] actorSlots;
	public static int bonusType;
	public static int bonusSlot;
	public static boolean isItemEnabled;
	public static boolean showSummary;
	public static String[] captions;
	public static boolean endRequested;
	public static int bonusPoints;

	// Reads the next placement record of a level resource and creates its actor.
	// Returns the next record index, or -1 once the last record has been read.
	private static int spawnEntry(int resource, int index) {
		byte[] data = getByteResource(resource);
		byte[] extra = null;
		if (byteIndex == 0) {
			keyState = data[byteIndex++] & 0xff;
			// The extra bytes of all records follow the seven columns, starting at 1 + 7 * count.
			// They are consumed in record order, so records must be read one after another.
			bestScore3 = byteIndex + keyState * 7;
		}
		int next = index;
		if (index < keyState) {
			// Records are stored column by column. After the count byte come seven columns of
			// keyState bytes each: extra length, animation, kind, x low, x high, y low, y high.
			// byteIndex starts at 1 and picks the same row in every column.
			int animation = data[byteIndex + keyState * 1] & 0xf;
			byte kind = data[byteIndex + keyState * 2];
			int x = (data[byteIndex + keyState * 3] & 0xff) | (data[byteIndex + keyState * 4] & 0xff) << 8;
			int y = (data[byteIndex + keyState * 5] & 0xff) | (data[byteIndex + keyState * 6] & 0xff) << 8;
			int extraLength = data[byteIndex + keyState * 0] & 0xff;
			if (extraLength > 0) {
				extra = new byte[extraLength];
				for (int j = 0; j < extraLength; j++) {
					extra[j] = data[bestScore3++];
				}
			}
			byteIndex++;
			costModel = null;
			if (kind != 25 && kind != 26) {
				// kindTable holds 9 bytes per kind: graphic id at 0, sequence id at 4 and flags at
				// 8.
				int offset = 9 * kind;
				int sequenceId = readInt(kindTable, offset + 4);
				int graphicId = readInt(kindTable, offset + 0);
				byte flags = kindTable[offset + 8];
				costModel = new Widget(graphicId, sequenceId, -1, 0, false, flags);
				costModel.kind = kind;
				costModel.state = 0;
				costModel.animation = animation;
				costModel.x = x;
				costModel.y = y;
			}
			currentPiece = null;
			if (kind >= 0 && kind <= 15) {
				costModel.mode = 1;
				costModel.visible = true;
				currentPiece = new Actor(1, null);
				// Positions become fixed point with 14 fraction bits and y negated, so x = 100
				// gives 1638400.
				currentPiece.setPosition(x << 14, -y << 14);
				setVector(currentPiece.origin, x << 14, -y << 14);
				actorTemplates[kind] = currentPiece;
				actorSlots[next] = new Actor(actorTemplates[next]);
			} else {
				if (kind == 25) {
					// A kind-25 record needs three extra bytes: dx and dy, which are added to the
					// origin, and the entities slot. It is not linked into the actor list.
					byte dx = extra[0];
					byte dy = extra[1];
					byte slot = extra[2];
					currentPiece = new Actor(2, null);
					currentPiece.setPosition(x << 14, -y << 14);
					setVector(currentPiece.origin, x + dx << 14, -(y + dy) << 14);
					entities[slot] = currentPiece;
					next++;
					if (next >= keyState) {
						next = -1;
						// With byteIndex back at 0, the next call starts over by reading a count
						// byte.
						byteIndex = 0;
					}
					return next;
				}
				if (kind == 26) {
					// A line segment from the previous point to this one
					if (itemIds != null) {
						currentPiece = new Actor(8, null);
						copyVector(currentPiece.origin, itemIds);
						setVector(currentPiece.endPoint, x << 14, -y << 14);
						// Every fourth segment, starting with the first, goes into lines from
						// index 18. The rest fill lines from index 0.
						if (entryCounter++ % 4 == 0) {
							Actor.lines[18 + entryIndexA++] = currentPiece;
						} else {
							Actor.lines[entryIndexB++] = currentPiece;
						}
						copyVector(currentPiece.direction, currentPiece.endPoint);
						subtractVector(currentPiece.direction, itemIds);
						normalize(currentPiece.direction);
						copyVector(currentPiece.normal, currentPiece.direction);
						rotateVector(currentPiece.normal);
					}
					// A set bit 2 in the first extra byte suppresses the marker.
					if ((extra[0] & 2) == 0) {
						currentPiece = new Actor(16, null);
						currentPiece.setPosition(x << 14, -y << 14);
						Actor.markers[anchorX2++] = currentPiece;
					}
					// This point becomes the start of the next segment, unless bit 1 ends the
					// chain.
					itemIds = (extra[0] & 1) != 0 ? null : newVector(x << 14, -y << 14);
					currentPiece.kind = kind;
					if (++next >= keyState) {
						next = -1;
						byteIndex = 0;
					}
					return next;
				}
			}
			currentPiece.widget = costModel;
			currentPiece.kind = kind;
			// Actors are appended in file order, with currentModel as the head and currentTask as
			// the tail.
			if (currentTask == null) {
				currentModel = currentPiece;
				currentTask = currentModel;
				currentPiece.next = null;
			} else {
				currentTask.next = currentPiece;
				currentPiece.next = null;
				currentTask = currentPiece;
			}
			switch (kind) {
			case 0:
				bottomPanel = currentPiece;
				break;
			case 8:
				menuBackItem = currentPiece;
				break;
			default:
				break;
			}
		}
		next++;
		if (next >= keyState) {
			next = -1;
			byteIndex = 0;
		}
		return next;
	}

	// Hides all actors, then places the ones listed in the level resource again.
	public static void loadLevel(int level) {
		for (Actor c = currentModel; c != null; c = c.next) {
			c.paused = true;
			c.hidden = true;
			c.widget.stop();
		}
		int pos = 0;
		prepareLevel(level);
		resetLevelState(-1);
		byte[] data = getByteResource(level);
		pos++;
		int count = data[0] & 0xff;
		int xShift = 0;
		// For these two levels, x is raised by 3 before the high byte is merged.
		if (level == 108 || level == 109) {
			xShift = -3;
		}
		int done = 0;
		while (done < count) {
			byte animation = data[pos + count * 1];
			byte kind = data[pos + count * 2];
			int x = ((data[pos + count * 3] & 0xff) - xShift) | (data[pos + count * 4] & 0xff) << 8;
			int y = (data[pos + count * 5] & 0xff) | (data[pos + count * 6] & 0xff) << 8;
			pos++;
			Actor c = currentModel;
			// Every kind listed here must already exist in the actor chain, and the first actor of
			// that kind is reused.
			while (c.kind != kind) {
				c = c.next;
			}
			c.hidden = false;
			c.target = null;
			c.phase = 3;
			if (kind != 25 && kind != 26) {
				c.widget.animation = animation;
				c.widget.x = x;
				c.widget.y = y;
				c.widget.frame = 0;
				c.widget.tick = 0;
				c.widget.nextAnimation = -1;
			}
			if (kind >= 0 && kind <= 15) {
				c.setPosition(x << 14, -y << 14);
				setVector(c.origin, x << 14, -y << 14);
				c.paused = false;
			}
			c.reset();
			done++;
		}
	}

	// Whether the actor is an active piece other than the bottom panel.
	public static boolean isPassive(Actor actor) {
		if (actor.state == 1 && !actor.paused && actor != MenuScreen.bottomPanel)
			return true;
		return false;
	}

	// Marks pieces that left the playfield; returns whether the last one found got newly marked
	private static boolean checkOutOfBounds() {
		boolean result = false;
		// Pieces already marked in blockedMask2, or holding a target, are skipped.
		for (int i = 15; i >= 0; --i) {
			if ((blockedMask2 >> i & 1) != 0)
				continue;
			if (actorTemplates[i].target != null)
				continue;
			Actor c = actorTemplates[i];
			// Bounds use the same 14-bit fixed point. 40960 is 2.5 units, and a piece stays while
			// its 2.5-unit reach overlaps x 11..79 and -y 10..149.
			if (c.x + 40960 >= 180224 && c.x - 40960 <= 1294336 && -c.y + 40960 >= 163840 && -c.y - 40960 <= 2441216)
				continue;
			if (i == 0) {
				followingPath = true;
				isWinning = false;
			}
			// Piece 0 is checked last. With bit 0x1000 set it stays unmarked, and the result is
			// false even when other pieces were just marked.
			if (i == 0 && (anchorY2 & 4096) != 0) {
				result = false;
				continue;
			}
			blockedMask2 |= 1 << i;
			flagChanged = true;
			result = true;
		}
		return result;
	}

	// Applies the turn's result flags in anchorY2: restarts, side changes, bonuses and messages
	public static void updateGame() {
		int l = currentIndex;
		// cursorMode counts down once per call, and the board refresh in the 0x2 branch waits
		// until it reaches 0.
		--cursorMode;
		if ((anchorY2 & 1) == 0 && autoTarget && checkOutOfBounds()) {
			// Leaving the playfield sets 0x4000, 0x2 and 0x200, which applies choiceCount at the
			// end.
			anchorY2 |= 0x4202;
			choiceCount = 4390915;
		}
		if ((anchorY2 & 0x4000) != 0 && gameMode == 2) {
			followingPath = true;
			isWinning = false;
			// In mode 2, coords counts consecutive 0x4000 turns per side. The third one queues
			// both choice screens, and any other turn resets the count.
			if (++coords[l] == 3) {
				choiceCount = 4390916;
				choiceRows = 4390922;
				anchorY2 |= 0x608;
			} else if ((anchorY2 & 0x40) == 0) {
				choiceCount = 4390915;
				anchorY2 |= 0x200;
			}
		} else {
			coords[l] = 0;
		}
		if ((anchorY2 & 0x10000) != 0) {
			cameraCapped = false;
		}
		if ((anchorY2 & 8) != 0) {
			iconSprites[itemIds2[currentIndex]].animation = 0;
			iconSprites[itemIds2[currentIndex]].dirty = true;
			iconSprites[itemIds2[1 - currentIndex]].animation = 0;
			iconSprites[itemIds2[1 - currentIndex]].dirty = true;
			if (stage == 5) {
				Widget[] d = (itemIds2[1] != 6 && itemIds2[1] != 3 ? iconSprites : iconSprites);
				d[itemIds2[1 - currentIndex]].animation = 0;
			}
			lastInput = 2;
		}
		if ((anchorY2 & 0x10) != 0) {
			iconSprites[itemIds2[currentIndex]].animation = 0;
			iconSprites[itemIds2[currentIndex]].dirty = true;
			iconSprites[itemIds2[1 - currentIndex]].animation = 0;
			iconSprites[itemIds2[1 - currentIndex]].dirty = true;
			if (stage == 5) {
				Widget[] d = (itemIds2[1] != 5 && itemIds2[1] != 3 && itemIds2[1] != 6 ? iconSprites : iconSprites);
				d[itemIds2[1]].animation = 0;
			} else if (itemIds2[1] == 5) {
				iconSprites[itemIds2[1]].animation = 0;
			}
			lastInput = 3;
		}
		if ((anchorY2 & 0x20) != 0)
			lastInput = 1;
		if ((anchorY2 & 0x1) != 0 || (!active && (anchorY2 & 0x10000) != 0)) {
			active = false;
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
			isDirty = true;
			// bottomPanel's position is kept on the actor stack across the reload and restored
			// after tickAll. depth must be decremented afterwards to keep the stack balanced.
			int[] l1 = Actor.stacks[++Actor.depth];
			l1[0] = bottomPanel.x;
			l1[1] = bottomPanel.y;
			if (gameMode == 0) {
				startNewGame();
				loadLevel(108);
			} else if (gameMode == 1) {
				startNewGame();
				loadLevel(108);
				resumeSetup();
			} else if (gameMode == 2) {
				loadLevel(109);
			}
			tickAll();
			bottomPanel.setPosition(l1[0], l1[1]);
			bottomPanel.widget.stop();
			--Actor.depth;
		}
		if ((anchorY2 & 0x40) != 0 || (anchorY2 & 0x4000) != 0) {
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
			if ((anchorY2 & 0x1000) != 0) {
				isLosing = true;
			}
			if ((anchorY2 & 0x40) != 0) {
				isLosing = true;
			}
		}
		if ((anchorY2 & 0x80) != 0) {
			int l1 = 0, l2 = 0;
			if ((anchorY2 & 0x100) != 0) {
				l2 = currentIndex;
				l1 = 1 - currentIndex;
			} else {
				l1 = currentIndex;
				l2 = 1 - currentIndex;
			}
			swapSlots(l1, l2);
		}
		if (autoTarget && active && (gameMode == 0 || gameMode == 1)) {
			boolean t0 = true;
			boolean t1 = true;
			for (Actor c = currentModel; c != null; c = c.next) {
				if (c.state == 1 && !c.paused) {
					// blockedMask holds four ints per side, starting at side << 2. A side whose
					// mask matches no active piece is given kind 8 instead.
					if ((blockedMask[(currentIndex << 2) + 0] & (1 << c.kind)) != 0) {
						t0 = false;
					}
					if ((blockedMask[((1 - currentIndex) << 2) + 0] & (1 << c.kind)) != 0) {
						t1 = false;
					}
				}
			}
			if (t0 && (anchorY2 & 0x8) == 0 && (anchorY2 & 0x10) == 0) {
				enabledItems[currentIndex] = true;
				blockedMask[(currentIndex << 2) + 1] = 1 << 8;
				blockedMask[(currentIndex << 2) + 0] = 1 << 8;
				arrowSprites[currentIndex].frame = 8;
			}
			if (t1 && (anchorY2 & 0x10) == 0 && (anchorY2 & 0x8) == 0) {
				enabledItems[1 - currentIndex] = true;
				blockedMask[((1 - currentIndex) << 2) + 1] = 1 << 8;
				blockedMask[((1 - currentIndex) << 2) + 0] = 1 << 8;
				arrowSprites[1 - currentIndex].frame = 8;
			}
		}
		if ((anchorY2 & 0x2) != 0) {
			comboCount2 = 0;
			if (cursorMode <= 0) {
				iconSprites[itemIds2[currentIndex]].animation = 0;
				iconSprites[itemIds2[currentIndex]].dirty = true;
				arrowButtons[currentIndex].stop();
				refreshBoard();
				iconSprites[itemIds2[currentIndex]].animation = 0;
				iconSprites[itemIds2[currentIndex]].dirty = true;
				arrowButtons[currentIndex].play();
				// In mode 1 with autoTarget and 0x40000 set, the next refresh waits one extra
				// call.
				cursorMode = (byte) ((gameMode == 1) && autoTarget && (anchorY2 & 0x40000) != 0 ? 2 : 1);
			}
		} else {
			++comboCount2;
			lastSide = currentIndex;
			if (cursorMode <= 0) {
				cursorMode = 1;
			}
		}
		autoTarget = (anchorY2 & 0x800) == 0;
		if ((anchorY2 & 0x20000) != 0 && gameMode == 2) {
			endRequested = true;
			byte l1 = excludedKind;
			excludedKind = 15;
			// Walks the actors after bottomPanel up to the first kind above 15 and keeps the
			// lowest visible kind. Pieces must come first in the chain.
			for (Actor c = bottomPanel; c.next != null; c = c.next) {
				if (c.next.kind > 15) {
					break;
				}
				if (c.next.kind <= excludedKind && !c.next.hidden) {
					excludedKind = (byte) c.next.kind;
				}
			}
			arrowSprites[currentIndex].frame = (short) excludedKind;
			arrowSprites[1 - currentIndex].frame = (short) excludedKind;
			if (active) {
				// The masks are only rewritten when the lowest kind changed, or when it is 1.
				if (l1 != excludedKind || excludedKind == 1) {
					arrowSprites[0].phaseLocked = false;
					arrowSprites[currentIndex].play();
					arrowSprites[1 - currentIndex].play();
					arrowSprites[currentIndex].dirty = true;
					arrowSprites[1 - currentIndex].dirty = true;
					blockedMask[(currentIndex << 2) + 1] = 1 << excludedKind;
					blockedMask[((1 - currentIndex) << 2) + 1] = 1 << excludedKind;
				}
			} else if (l1 != excludedKind || excludedKind == 1) {
				blockedMask[(currentIndex << 2) + 1] = 1 << excludedKind;
				blockedMask[((1 - currentIndex) << 2) + 1] = 1 << excludedKind;
			}
		}
		if (gridOffsets[l] == -1 && (gameMode == 2 || (anchorY2 & 0x2000) != 0) && (anchorY2 & 0x2) == 0 && hitCount2 > 0 && active && (anchorY2 & 0x10) == 0 && difficulty2 != 3 && difficulty2 != 56) {
			int l1 = 0;
			bonusType = -1;
			int l2 = 0;
			if (hitCount2 > 1) {
				// For example, hitCount2 = 3 adds 2 to the count and 1000 to the score in column
				// 3.
				bonusTable[0][3] += hitCount2 - 1;
				bonusTable[1][3] += 500 * (hitCount2 - 1);
				l1 += hitCount2 - 1;
				// captions needs room for up to four lines, one per bonus.
				captions[l2] = getString(4390936) + " X" + hitCount2;
				l2++;
				showSummary = true;
			}
			if (comboCount2 > 1) {
				// A combo of exactly 2 adds 2 and 200, and each longer combo adds 1 and 100.
				if (comboCount2 == 2) {
					bonusTable[0][2] += 2;
					bonusTable[1][2] += 200;
				} else {
					bonusTable[0][2]++;
					bonusTable[1][2] += 100;
				}
				l1 += comboCount2 - 1;
				captions[l2] = getString(4390935) + " x" + comboCount2;
				l2++;
				showSummary = true;
			}
			if (bonusA) {
				bonusTable[0][0]++;
				bonusTable[1][0] += 100;
				l1++;
				captions[l2] = getString(4390933) + "!";
				l2++;
				showSummary = true;
			}
			if (bonusB) {
				bonusTable[0][1]++;
				bonusTable[1][1] += 200;
				l1 += 2;
				captions[l2] = getString(4390934) + "!";
				showSummary = true;
			}
			// Any nonzero l1 selects bonus type 0.
			switch (l1) {
				case 0: {
					break;
				}
				default: {
					bonusType = 0;
					break;
				}
			}
			if (bonusType != -1) {
				showSummary = true;
				bonusSlot = 0;
				isItemEnabled = false;
			}
		}
		advanceChapter();
		if ((anchorY2 & 0x8000) != 0 || (anchorY2 & 0x1) != 0 || (!active && (anchorY2 & 0x40000) != 0)) {
			active = false;
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
		} else {
			if (!active && autoTarget && gameMode == 2) {
				awaitingRetry = true;
			}
			if (!active && autoTarget && gameMode == 1) {
				firstMove = true;
			}
			active = true;
			if (gameMode == 0 || gameMode == 2) {
				canContinue = false;
			}
			if (isTouching && gameMode == 2) {
				isTouching = false;
				awaitingRetry = false;
				isBlocked = ((anchorY2 & 0x40) == 0);
			}
		}
		if ((anchorY2 & 0x200) != 0) {
			// Choice screens are applied last, after active and canContinue are settled.
			applyChoice(choiceCount, 0);
		}
		if ((anchorY2 & 0x400) != 0) {
			applyChoice(choiceRows, 0);
		}
	}

	public static void resumeGame() {
		if (gameMode == 1 && cameraCapped) {
			if (cursorMode == 2) {
				--cursorMode;
			}
			// 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and 0x2 for updateGame to act on.
			anchorY2 |= 0x50242;
			choiceCount = 4390915;
		}
	}

	private static void initScaleTable() {
		int l = 0;
		byte[] tile = getByteResource(81);
		menuIndices = new int[7 * 14];
		for (int l1 = 0; l1 < 7; ++l1) {
			for (int l2 = 0; l2 < 14; ++l2) {
				if (l2 <= 6) {
					// Entries 0-6 and 11 are percentages turned into fixed point: 150 gives (150
					// << 14) / 100 = 24576, which is 1.5. The shift happens first, so stored
					// values must stay below 131072.
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					menuIndices[l1 * 14 + l2] /= 100;
					l += 4;
				} else if (l2 == 11) {
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					menuIndices[l1 * 14 + l2] /= 100;
					l += 4;
				} else if (l2 <= 10) {
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					l += 4;
				} else {
					menuIndices[l1 * 14 + l2] = tile[l++] & 0xff;
				}
			}
		}
		initSearch();
	}

	// Fills the next dataTable row with the actor, two points and extra data; returns the row index
	public static int addPathEntry(Actor actor, int[] start, int[] end, int[] points, Object[] extra) {
		Object[] entry = dataTable[budget];
		entry[0] = actor;
		// The row's point arrays are reused across calls, and a null point is stored as (0, 0).
		if (entry[1] == null) {
			entry[1] = new int[2];
		}
		if (start != null) {
			copyVector((int[]) entry[1], start);
		} else {
			setVector((int[]) entry[1], 0, 0);
		}
		if (entry[2] == null) {
			entry[2] = new int[2];
		}
		if (end != null) {
			copyVector((int[]) entry[2], end);
		} else {
			setVector((int[]) entry[2], 0, 0);
		}
		entry[4] = points;
		entry[3] = extra;
		// The caller must keep budget below dataTable.length.
		return budget++;
	}

	private static int pushIndex(int value) {
		// Entries are three ints wide, and only the first is written here.
		indexStack[failures * 3 + 0] = value;
		return failures++;
	}
}

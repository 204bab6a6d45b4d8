import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap extends GameCanvas
{
	/**
	 * Subtraction binds tighter than the shift, so this is half of (SCREEN_HALF_SIZE - 128).
	 */
	public static final short originX = (short) (SCREEN_HALF_SIZE - 128 >> 1);

	public static boolean fastMode = false;

	public static boolean paused = false;

	public static boolean boostActive = false;

	private static final byte[] keyIndex = { 
			10, 0,  
			11, 1,
			12, 2, 
			13, 3,
			14, 4, 
			15, 5, 
			16, 6,
			17, 7, 
			18, 8,
			19, 9 };

	public static short focusedItem = (short) -1;

	public GameData data;

	public static byte cellType;

	public static short camX;

	public static short camY;

	public static byte[] comboCode;

	public static byte[] cheatCode;

	public static int actionFlags;

	public static boolean jumping;

	public static String statusText;

	public static boolean ready;

	public static int[] cellIndexA;

	public static short[] cosTable;

	public static short playerX;

	public static short playerY;

	public static byte phase;

	public static byte animFrame;

	public static byte aimOffset;

	/** 每个单位的x坐标 */
	public static int[] unitX;

	/** 每个单位的y坐标 */
	public static int[] unitY;

	/** 单位移动的目标点 */
	public static short[] moveTargetX;

	public static short[] moveTargetY;

	/** 单位槽是否被占用 */
	public static boolean[] unitAlive;

	public static int[] pathIndex2;

	public static byte[][] actionQueue;

	public static short[] exitX;

	public static short[] exitY;

	public static byte bossIndex;

	public static boolean blocked2;

	/** 已生成的单位数 */
	public static byte unitsInArena;

	public static int budget;

	/** sin表，下标为角度，值为sin的360倍 */
	public static short[] sinTable;

	/** 由sin表的值反查角度（0~90） */
	public static byte[] angleLookup;

	/** 随机数发生器的状态 */
	public static long rngState;

	public static byte chestCount;

	public static byte corner1;

	public static byte coinCount;

	public static byte bossStage;

	/** 格子四个角点的状态，3为阻挡 */
	public static byte[] cornerStates;

	public static short mapCols;

	public static short mapRows;

	public static byte[][] tileMap;

	public static boolean gameOver;

	/** 缓冲图像的宽度 */
	public static int bufferWidth;

	/** 缓冲图像的高度 */
	public static int bufferHeight;

	public static int halfBufferWidth;

	public static int halfBufferHeight;

	public static int offsetY;

	public static int clampHeight;

	public static int clipY;

	public static int clipWidth;

	public static int baseRadiusX;

	public static int baseRadiusY;

	/** 每个格子的像素边长 */
	public static int tileSize;

	public static int extraRadiusX;

	public static int extraRadiusY;

	public static short alertRadius;

	public static short fullTile;

	public static short quarterTile;

	public static int cellCols;

	public static int rows;

	/** Stores the graphics buffer.*/
	public static Image backBuffer;

	public static Graphics bufferGraphics;

	/**
	 * 在(playerX, playerY)周围随机寻找一个无阻挡的位置，结果放入wPos
	 * 
	 * wPos[0] is wX, wPos[1] is wY, wPos[2] is wDegree
	 * @return 是否找到
	 */
	public static final boolean findFreeSpot (final int[] wPos, final int wRadius)
	{
		boolean isFind = true;
		int tmpX, tmpY;
		// 最多重试的次数
		byte retry = (byte) 5;
		short tmpDegree = 0;

		while (isFind && retry-- > 0)
		{
			tmpDegree = (short) ((nextRandom() >>> 1) % 360);
			// The distance from the player is 128..255 plus wRadius, so larger squads spawn
			// further out.
			final int tmpLength = 128 + (nextRandom() >>> 1) % 128 + wRadius;
			tmpY = (tmpLength * sinTable[tmpDegree]) / 360;
			tmpX = (tmpLength * cosFast(tmpDegree)) / 360;
			tmpX += playerX;
			tmpY += playerY;

			// Keeps a 200 px margin from the map edge and needs the chosen cell to have at most
			// one blocked corner.
			if (tmpX - 200 > 0 && tmpX + 200 < (cellCols * baseRadiusX) && tmpY - 200 > 0
				&& tmpY + 200 < (rows * baseRadiusX) && !isCongested(tmpX / tileSize, tmpY / tileSize, 1))
			{
				isFind = false;
				wPos[0] = tmpX;
				wPos[1] = tmpY;
				wPos[2] = tmpDegree;
			}
		}

		// isFind stays true while searching. wPos is written only on success; after five failed
		// tries it keeps its old contents.
		return !isFind;
	}

	/**
	 * 生成部队
	 */
	public static final void spawnWave ()
	{
		boolean isBoss = true;
		// A roll at or above 50 always spawns the exit squad. Below 50, the player squad spawns
		// only in phase 5.
		if ((nextRandom() >>> 1) % 100 < 50)
		{
			if (phase != 5) return;
			isBoss = false;
		}

		byte sum = 0;
		short cpointX;
		short cpointY;

		if (!isBoss)
		{
			if (fastMode)
				sum = (byte) (2 + (nextRandom() >>> 1) % 2);
			else
				sum = 4;
			cpointX = playerX;
			cpointY = playerY;
		}
		else
		{
			if (fastMode)
				sum = (byte) (1 + (nextRandom() >>> 1) % 5);
			else
				sum = (byte) 6;
			// >>> 1 clears the sign bit, so the remainder is a valid array index.
			final int exitIndex = (nextRandom() >>> 1) % exitY.length;
			cpointX = exitX[exitIndex];
			cpointY = exitY[exitIndex];
		}

		final int[] retArray = new int[3];
		final boolean isFind = findFreeSpot(retArray, sum * 35);

		if (isFind)
		{
			int offsetX_1;
			int offsetY_1;
			int offsetX_2;
			int offsetY_2;
			int offsetY_3;
			int offsetX_3;
			if (!isBoss)
			{
				// The budget is kept in fixed point, as cost times 256.
				budget = GameData.shopCost[GameData.unitIDs[3]] << 8;
				// 设置夹角的方向值
				final short beginDegree = (short) normalizeAngle(retArray[2] + 180);
				final short posDegree = (short) normalizeAngle(beginDegree - 45);
				// offsetX_* hold the sin term and are subtracted from y; offsetY_* hold the cos
				// term and are subtracted from x. The flanks sit 45 degrees either side of the
				// heading, and the rear sits at twice the spacing.
				offsetX_1 = (sinTable[posDegree] * 35) / 360;
				offsetY_1 = (cosFast(posDegree) * 35) / 360;
				final short endDegree = (short) normalizeAngle(beginDegree + 45);
				offsetX_2 = (sinTable[endDegree] * 35) / 360;
				offsetY_2 = (cosFast(endDegree) * 35) / 360;
				offsetX_3 = (sinTable[beginDegree] * 35) / 360 << 1;
				offsetY_3 = (cosFast(beginDegree) * 35) / 360 << 1;

				// initial leader
				final byte squIndex = spawnUnit(GameData.unitIds[(nextRandom() >>> 1) % GameData.unitIds.length],
					retArray[0], retArray[1], cpointX, cpointY, beginDegree, (byte) 1);
				changeAction(squIndex, (byte) 13, false);
				changeAction(squIndex, (byte) 3, false);
				changeAction(squIndex, (byte) 10, false);
				moveTargetX[squIndex] = playerX;
				moveTargetY[squIndex] = playerY;
				// A sum of 2 adds only the rear unit, 3 only the two flanks, and 4 both.
				if (sum == 2 || sum == 4) spawnUnit(GameData.unitIds[(nextRandom() >>> 1)
					% GameData.unitIds.length], retArray[0] - offsetY_3, retArray[1] - offsetX_3, cpointX, cpointY, beginDegree,
					(byte) 5);
				if (sum == 3 || sum == 4)
				{
					spawnUnit(GameData.unitIds[(nextRandom() >>> 1) % GameData.unitIds.length], retArray[0]
						- offsetY_1, retArray[1] - offsetX_1, cpointX, cpointY, beginDegree, (byte) 2);
					spawnUnit(GameData.unitIds[(nextRandom() >>> 1) % GameData.unitIds.length], retArray[0]
						- offsetY_2, retArray[1] - offsetX_2, cpointX, cpointY, beginDegree, (byte) 3);
				}

			}
			else
			{
				budget = GameData.shopCost[GameData.unitIDs[6]] * GameData.budgetPercent[3] / 100 << 8;
				// 设置夹角的方向值
				final short beginDegree = angleTo(retArray[0], retArray[1], cpointX, cpointY);
				final short posDegree = (short) normalizeAngle(beginDegree - 45);
				offsetX_1 = (sinTable[posDegree] * 35) / 360;
				offsetY_1 = (cosFast(posDegree) * 35) / 360;
				final short endDegree = (short) normalizeAngle(beginDegree + 45);
				offsetX_2 = (sinTable[endDegree] * 35) / 360;
				offsetY_2 = (cosFast(endDegree) * 35) / 360;
				offsetX_3 = (sinTable[beginDegree] * 35) / 360 << 1;
				offsetY_3 = (cosFast(beginDegree) * 35) / 360 << 1;

				// 生成队头
				final byte squIndex_1 = spawnUnit(GameData.unitIds[(nextRandom() >>> 1) % GameData.unitIds.length],
					retArray[0], retArray[1], cpointX, cpointY, beginDegree, (byte) 1);
				changeAction(squIndex_1, (byte) 13, false);

				setTarget(squIndex_1, (int) cpointX, (int) cpointY);

				// The leader already counts as one member.
				sum--;
				for (int i = 0; i < sum; i++)
				{
					final byte memberType;
					// Type 3 is replaced by a random regular unit that alternates between the two
					// flanks; other types line up behind the leader.
					if ((memberType = GameData.specialUnitIds[(nextRandom() >>> 1)
						% GameData.specialUnitIds.length]) == 3)
					{
						final byte type = GameData.unitIds[(nextRandom() >>> 1) % GameData.unitIds.length];
						// extra packs rank above slot: e.g. i = 1 gives (2 << 2) | 3 = 11.
						if (i % 2 == 0) spawnUnit(type, retArray[0] - ((i + 1) * offsetY_3) - offsetY_1, retArray[1]
							- ((i + 1) * offsetX_3) - offsetX_1, cpointX, cpointY, beginDegree,
							(byte) ((i + 1) << 2 | 2));
						else spawnUnit(type, retArray[0] - ((i + 1) * offsetY_3) - offsetY_2, retArray[1]
							- ((i + 1) * offsetX_3) - offsetX_2, cpointX, cpointY, beginDegree,
							(byte) ((i + 1) << 2 | 3));
					}
					else
					{
						spawnUnit(memberType, retArray[0] - ((i + 1) * offsetY_3), retArray[1] - ((i + 1) * offsetX_3),
							cpointX, cpointY, beginDegree, (byte) ((i + 1) << 2 | 1));
					}
				}
			}
			blocked2 = true;
		}

	}

	/**
	 * 查找一个空闲的索引号
	 * @return [start, end)中的空闲索引，没有时为-1
	 */
	public static final byte findFreeIndex (final byte start, final byte end)
	{
		// Returns -1 when every slot from start to end - 1 is taken.
		for (byte i = start; i < end; i++)
			if (!unitAlive[i]) return i;
		return (byte) -1;
	}

	/**
	 * 在指定位置生成一个单位
	 * @param type 单位类型
	 * @param wX 
	 * @param wY
	 * @param wPi_x 目标点x-pos
	 * @param wPi_y 目标点y-pos
	 * @param wDegree 出生点角度
	 * @param extra 高位为队列中的序号，低2位为阵型中的位置
	 * @return 单位索引，失败时为-1
	 */
	public static final byte spawnUnit (final byte type, final int wX, final int wY, final int wPi_x,
		final int wPi_y, final short wDegree, final byte extra)
	{
		if (!isCongested(wX / tileSize, wY / tileSize, 1))
		{
			// Spawned units use slots 29..40 only.
			final byte index = findFreeIndex((byte) 29, (byte) 41);
			final int cost = GameData.shopCost[GameData.unitIDs[type]] << 8;
			// The budget is lowered to this unit's cost when above it, and never raised here.
			if (budget > cost) budget = cost;

			initUnit(index, type, wX, wY, wDegree, (byte) 13, extra, (byte) -1, (byte) -1);
			changeAction(index, (byte) 4, false);

			pathIndex2[index] = -1;
			moveTargetX[index] = (short) wPi_x;
			moveTargetY[index] = (short) wPi_y;
			unitsInArena++;
			return index;
		}

		return -1;
	}

	/**
	 *  插入排序，返回升序排列的新数组
	 */
	public static final int[] insertionSorted (final int[] input)
	{
		// -1 marks an empty slot. Each value is placed before the first larger one, shifting the
		// rest right; e.g. {3, 1, 2} gives {1, 2, 3}.
		final int[] list = new int[input.length];
		for (byte j = 0x00; j < list.length; j++)
			list[j] = -1;
		for (int i = 0; i < input.length; i++)
		{
			int j = 0;
			final int b = input[i];
			while (j < list.length)
			{
				// 赋予起始值
				if (list[j] == -1)
				{
					list[j] = b;
					break;
				}

				if (b < list[j])
				{
					for (int k = (list.length - 1); k > j; k--)
						list[k] = list[k - 1];
					list[j] = b;
					break;
				}

				j++;
			}

		}

		return list;
	}

	/**
	 *  开根号（逐位求值）
	 */
	public static final int integerSqrt (int input)
	{
		int sqrt = 0x00, IR = 0x8000;
		int rem = 15;

		do
		{
			// For IR = 2^k, done = (sqrt + IR)^2 - sqrt^2, so input stays equal to the original
			// minus sqrt^2. The result is the floor root, e.g. 10 gives 3; negative input gives 0.
			final int done = ((sqrt << 1) + IR) << rem--;
			if (input >= done)
			{
				sqrt += IR;
				input -= done;
			}
		}
		while ((IR >>= 1) != 0);

		return sqrt;

	}

	/**
	 * 计算距离的平方
	 */
	public static final int squaredDistance (final int wX_1, final int wY_1, final int wX_2, final int wY_2)
	{
		final int wBuffer_x = wX_1 - wX_2;
		final int wBuffer_y = wY_1 - wY_2;
		// A difference over 46340 on either axis overflows int.
		return wBuffer_x * wBuffer_x + wBuffer_y * wBuffer_y;
	}

	/**
	 *  通过迭代计算sin表
	 */
	public static final void buildCosTable ()
	{
		int cosValue = 20520;
		int sinValue = 0;

		for (int i = 0; i < 360; i++)
		{
			// Fills sinTable, not cosTable, so that array must already hold 360 entries. Each step
			// rotates the (cos, sin) pair by a small fixed angle.
			final int value = sinValue / 57;
			cosValue -= value;
			sinValue += cosValue / 57;
			sinTable[i] = (short) value;
		}
	}

	/**
	 *  由sin表生成反查角度的表
	 */
	public static final void buildAngleLookup ()
	{
		short x1, x2 = 0;
		for (byte i = 0x00; i <= 90; i++)
		{
			x1 = sinTable[i];

			// Every index from the previous value + 1 up to sinTable[i] maps to angle i, so the
			// lookup has no gaps; angleLookup needs sinTable[90] + 1 entries.
			for (short j = x2; j <= x1; j++)
				angleLookup[j] = (byte) i;
			x2 = (short) (x1 + 1);
		}

	}

	/**
	 *  角度的归一化
	 */
	public static final int normalizeAngle (int v)
	{
		while (v < 0x00)
			v += 360;
		// Any int maps to 0..359, e.g. -450 becomes 270.
		return v % 360;
	}

	/**
	 *  角度差的计算
	 */
	public static final int angleDifference (final int wTo, final int wFrom)
	{
		short result = (short) normalizeAngle(wTo - wFrom);
		// The result lies in -179..180, e.g. going from 350 to 10 gives 20.
		if (result > 180) result -= 360;
		else if (result < -180) result += 360;
		return result;
	}

	/**
	 *  从起点指向终点的角度
	 */
	public static final short angleTo (final int wStartX, final int wStartY, final int wEndX, final int wEndY)
	{

		final int v = integerSqrt(squaredDistance(wStartX, wStartY, wEndX, wEndY));
		if (v == 0)
			return 0x00;

		// |dy| / distance scaled by 360 indexes the lookup; e.g. (0,0) to (3,4) gives 288. The
		// quadrant is then set from the signs of dx and dy.
		int angle = Math.abs((wEndY - wStartY) * 360 / v);
		if (angle >= angleLookup.length) angle = angleLookup.length - 1;

		short wDegree = (short) angleLookup[angle];
		if (wEndX < wStartX)
		{
			if (wEndY < wStartY) wDegree = (short) (180 + wDegree);
			else wDegree = (short) (180 - wDegree);
		}
		else
		{
			if (wEndY < wStartY) wDegree = (short) (359 - wDegree);
		}

		return wDegree;
	}

	/**
	 *  由sin表取cos值
	 */
	public static final short cosFast (int i)
	{
		// Uses sin(i + 90), so i must be 0..359.
		if ((i += 90) >= 360) i -= 360;
		return sinTable[i];
	}

	/**
	 *  随机值的获取
	 */
	public static final int nextRandom ()
	{
		// A 48-bit linear congruential step with the java.util.Random constants. It returns the
		// top 32 of the 48 bits, which may be negative.
		rngState = (rngState * 25214903917L + 11L) & ((1L << 48) - 1);
		return (int) (rngState >>> 16);
	}

	/**
	 *  加载地图格子数据
	 */
	public static final void loadTiles ()
	{
		Sprites.open(16);

		final byte[] mapData = (byte[]) Sprites.read(16);

		// 获得小地图每一个点的属性信息
		int i = 0;
		// The header is one byte for columns and two big-endian bytes for rows; cell bytes follow
		// column by column.
		mapCols = (short) toUnsigned(mapData[i++]);
		mapRows = (short) (toUnsigned(mapData[i++]) << 8 | toUnsigned(mapData[i++]));

		// Allocated only on the first load; later loads write into the same array.
		if (tileMap == null) tileMap = new byte[mapCols][mapRows];
		for (int j = 0; j < mapCols; j++)
			for (int k = 0; k < mapRows; k++)
				tileMap[j][k] = mapData[i++];

		// 小地图扩大2倍成大地图
		mapCols <<= 1;
		mapRows <<= 1;

		Sprites.close(16);
	}

	/**
	 * 判断格子是否被阻挡
	 * @param wPos_x
	 * @param wPos_y
	 * @param defense 阻挡的角点数超过该值时返回true
	 * @return
	 */
	public static final boolean isCongested (final int wPos_x, final int wPos_y, final int defense)
	{
		// Positions outside the map count as free, not blocked.
		if (wPos_x < 0x00 || wPos_x >= (mapCols - 1) || wPos_y < 0x00 || wPos_y >= (mapRows - 1)) return false;

		// 获取四个角点的状态并统计阻挡数
		loadCorners(wPos_x, wPos_y);
		int count = 0;

		for (int i = 0; i < cornerStates.length; i++)
		{
			final byte b = cornerStates[i];
			if (b == 3) count++;
		}

		// With defense 1, two or more blocked corners make the cell congested.
		if (count > defense) return true;
		return false;
	}

	/**
	 *  设置指定像素位置所在角点的状态，sign为true时设置整个格子
	 */
	public static final void setTile (final int wPi_x, final int wPi_y, final byte wValue, boolean sign)
	{
		int sub_posX = wPi_x / tileSize;
		int sub_posY = wPi_y / tileSize;

		// With sign set, all four 2-bit corner fields get wValue, so wValue must be 0..3; e.g. 3
		// gives 0xFF. Bits 7-6 are top-left, 5-4 top-right, 3-2 lower-left, 1-0 lower-right.
		if (sign) tileMap[sub_posX][sub_posY] = (byte) ((wValue << 6) | (wValue << 4) | (wValue << 2) | wValue);
		else
		{
			final int tmpX = wPi_x % tileSize;
			final int tmpY = wPi_y % tileSize;

			if (tmpY < fullTile)
			{
				if (tmpX < fullTile)
				// 左上角的大格子
				tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0x3F) | (wValue << 6));
				else if (tmpX < quarterTile)
					// 右上角的大格子
					tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xCF) | (wValue << 4));
				else
					// 第二个小格子的左上角大格子
					tileMap[sub_posX + 1][sub_posY] = (byte) ((tileMap[sub_posX + 1][sub_posY] & 0x3F) | (wValue << 6));
			}
			else if (tmpY < quarterTile)
			{
				if (tmpX < fullTile)
				// 左二的大格子
				tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xF3) | (wValue << 2));
				else if (tmpX < quarterTile)
					// 右二的大格子
					tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xFC) | wValue);
				else
					// 第二个小格子的左二大格子
					tileMap[sub_posX + 1][sub_posY] = (byte) ((tileMap[sub_posX + 1][sub_posY] & 0xF3) | (wValue << 2));
			}
			else
			{
				if (tmpX < fullTile)
				// 左三的大格子
				tileMap[sub_posX][sub_posY + 1] = (byte) ((tileMap[sub_posX][sub_posY + 1] & 0x3F) | (wValue << 6));
				else if (tmpX < quarterTile)
					// 右三的大格子
					tileMap[sub_posX][sub_posY + 1] = (byte) ((tileMap[sub_posX][sub_posY + 1] & 0xCF) | (wValue << 4));
				else
					// 第二个小格子的左三大格子
					tileMap[sub_posX + 1][sub_posY + 1] = (byte) ((tileMap[sub_posX + 1][sub_posY + 1] & 0x3F) | (wValue << 6));
			}
		}

		// 标记修改位置周围的区域
		int posX = sub_posX + 1;
		int posY = sub_posY + 1;
		sub_posX = sub_posX > 0 ? sub_posX - 1 : sub_posX;
		sub_posY = sub_posY > 0 ? sub_posY - 1 : sub_posY;
		posX = posX >= cellCols - 0x01 ? cellCols - 1 : posX;
		posY = posY >= rows - 1 ? rows - 1 : posY;

		markRegion(sub_posX * baseRadiusX, sub_posY * baseRadiusY, posX * baseRadiusX, posY * baseRadiusY,
			camX, camY);
	}

	/**
	 * 沿指定方向逐步检测阻挡
	 * @return 遇到阻挡时的步数，没有阻挡时为-1
	 */
	public static final short traceRay (final byte wUnitId, final int length, final int wViewDistance,
		final int wBlockValue)
	{
		final int stepX = (sinTable[length] * tileSize << 8) / 360;
		final int stepY = (cosFast(length) * tileSize << 8) / 360;
		short pos;
		int x1 = unitX[wUnitId];
		int y1 = unitY[wUnitId];
		final int end;

		// The step count comes from whichever axis has the larger component, so the divisor stepX
		// or stepY is never near zero.
		if ((length > 45 && length < 135) || (length > 225 && length < 315))
			end = (((sinTable[length] * wViewDistance) << 8) / 360) / stepX;
		else
			end = (((cosFast(length) * wViewDistance) << 8) / 360) / stepY;

		for (pos = 0; pos < end; pos++)
		{
			// stepY holds the cos term and moves x; stepX holds the sin term and moves y.
			// Positions are 8.8 fixed point, advancing one tile per step.
			x1 += stepY;
			y1 += stepX;
			// A wBlockValue of -1 tests the nearest corner for state 3; any other value is the
			// threshold passed to isCongested.
			if (wBlockValue == -1 ? getTileState(x1 >> 8, y1 >> 8) == 3
				: isCongested(((x1 >> 8) / tileSize), (y1 >> 8) / tileSize, wBlockValue)) break;

		}

		if (pos < end) return pos;
		return -1;
	}

	/**
	 * 获得指定位置点的状态值
	 * 切分成小格后，按像素比例转为精确到小格中的相对位置
	 */
	public static final byte getTileState (int x, int y)
	{
		final int tmpX = x / tileSize;
		final int tmpY = y / tileSize;
		// Rounds to the nearest corner: a remainder below alertRadius stays on this corner, larger
		// ones move to the next.
		int tileX = (x % tileSize) < alertRadius ? tmpX : (tmpX + 1);
		int tileY = (y % tileSize) < alertRadius ? tmpY : (tmpY + 1);

		// Two corners per axis share one tileMap byte; the parity of the corner coordinates picks
		// the 2-bit field.
		int tileArrayX = tileX >> 1;
		int tileArrayY = tileY >> 1;

		if (tileArrayX < 0x00 || tileArrayY < 0x00 || tileArrayX >= tileMap.length
			|| tileArrayY >= (tileMap[0].length)) return 0x00;

		if (tileX % 2 == 0 && tileY % 2 == 0)
			// 左上角的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 6) & 0x03);
		else if (tileY % 2 == 0)
			// 右上角的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 4) & 0x03);
		else if (tileX % 2 == 0)
			// 左二的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 2) & 0x03);
		else
			// 右二的大格子
			return (byte) (tileMap[tileArrayX][tileArrayY] & 0x03);
	}

	/**
	 * 读取格子四个角点的状态到cornerStates
	 */
	public static final void loadCorners (final int wPos_x, final int wPos_y)
	{
		// The cell at corner coordinates (wPos_x, wPos_y) takes its four corners from one, two or
		// four bytes, depending on parity. Callers keep wPos_x below mapCols - 1 and wPos_y below
		// mapRows - 1, as isCongested and classifyTile do.
		int x = wPos_x >> 1;
		int y = wPos_y >> 1;

		if (wPos_x % 2 == 0 && wPos_y % 2 == 0)
		{
			cornerStates[0] = (byte) ((tileMap[x][y] >> 6) & 0x03);
			cornerStates[1] = (byte) ((tileMap[x][y] >> 4) & 0x03);
			cornerStates[2] = (byte) ((tileMap[x][y] >> 2) & 0x03);
			cornerStates[3] = (byte) (tileMap[x][y] & 0x03);
		}
		else
		{
			if (wPos_x % 2 == 0)
			{
				cornerStates[0] = (byte) (((byte) (tileMap[x][y] >> 2)) & 0x03);
				cornerStates[1] = (byte) ((tileMap[x][y]) & 0x03);
				cornerStates[2] = (byte) ((tileMap[x][y + 1] >> 6) & 0x03);
				cornerStates[3] = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
			}
			else if (wPos_y % 2 == 0)
			{
				cornerStates[0] = (byte) ((tileMap[x][y] >> 4) & 0x03);
				cornerStates[1] = (byte) ((tileMap[x + 1][y] >> 6) & 0x03);
				cornerStates[2] = (byte) (tileMap[x][y] & 0x03);
				cornerStates[3] = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
			}
			else
			{
				cornerStates[0] = (byte) (tileMap[x][y] & 0x03);
				cornerStates[1] = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
				cornerStates[2] = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
				cornerStates[3] = (byte) ((tileMap[x + 1][y + 1] >> 6) & 0x03);
			}
		}

	}

	/**
	 * 按格子角点中最多的状态得到一个类型码
	 * @param p_x
	 * @param p_y
	 * @return 类型码，无法分类时为-1
	 */
	public static final int classifyTile (final int p_x, final int p_y)
	{
		// Side effect: gameOver stays false when -1 is returned and turns true once a code is
		// chosen.
		gameOver = false;

		if (p_x < 0x00 || p_x >= (mapCols - 1) || p_y < 0x00 || p_y >= (mapRows - 1))
			return -1;

		loadCorners(p_x, p_y);
		short stateTwoCount = 0;
		short stateOneCount = 0;
		short stateZeroCount = 0;

		// 统计各状态的角点数
		for (int i = 0; i < cornerStates.length; i++)
		{
			if (cornerStates[i] == 0) stateZeroCount++;
			else if (cornerStates[i] == 1) stateOneCount++;
			else if (cornerStates[i] == 2) stateTwoCount++;
		}

		// Reached only when all four corners are in state 3.
		if (stateTwoCount == 0x00 && stateOneCount == 0x00 && stateZeroCount == 0x00)
			return -1;
		gameOver = true;

		// Ties go to the lower state: equal counts of 2 and 1 fall through to the 1-versus-0 test,
		// and a tie there gives 105.
		if (stateTwoCount > stateOneCount)
		{
			if (stateTwoCount > stateZeroCount) return 103;
			return 105;
		}
		else
		{
			if (stateOneCount > stateZeroCount) return 104;
			return 105;
		}

	}

	/**
	 *  计算格子的显示信息，结果放入buffer
	 */
	public static final void evaluateTile (int p_x, int p_y, int[] buffer)
	{
		buffer[0] = -1;
		buffer[1] = -1;
		buffer[2] = -1;

		int x = p_x >> 1;
		int y = p_y >> 1;

		if (p_x % 2 == 0 && p_y % 2 == 0)
		{
			chestCount = (byte) ((tileMap[x][y] >> 6) & 0x03);
			corner1 = (byte) ((tileMap[x][y] >> 4) & 0x03);
			coinCount = (byte) ((tileMap[x][y] >> 2) & 0x03);
			bossStage = (byte) ((tileMap[x][y]) & 0x03);
		}
		else
		{
			if (p_x % 2 == 0)
			{
				chestCount = (byte) (((byte) (tileMap[x][y] >> 2)) & 0x03);
				corner1 = (byte) ((tileMap[x][y]) & 0x03);
				coinCount = (byte) ((tileMap[x][y + 1] >> 6) & 0x03);
				bossStage = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
			}
			else if (p_y % 2 == 0)
			{
				chestCount = (byte) ((tileMap[x][y] >> 4) & 0x03);
				corner1 = (byte) ((tileMap[x + 1][y] >> 6) & 0x03);
				coinCount = (byte) (tileMap[x][y] & 0x03);
				bossStage = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
			}
			else
			{
				chestCount = (byte) (tileMap[x][y] & 0x03);
				corner1 = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
				coinCount = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
				bossStage = (byte) ((tileMap[x + 1][y + 1] >> 6) & 0x03);
			}
		}

		// 由四个角点是否阻挡组成的编号
		final int tileId = ((chestCount / 3)) + ((corner1 / 3) << 1) + ((coinCount / 3) << 2)
			+ ((bossStage / 3) << 3);

		// 未全部阻挡时，按角点状态分类
		if (tileId == 0 || tileId < 15) buffer[0] = classifyTile(p_x, p_y);
		if (tileId == 0) return;

		buffer[1] = GameData.tileFrameIDs[tileId];

		// 6 and 9 are the two diagonal patterns, which also get a value in buffer[2].
		if (tileId == 6)
		{
			buffer[2] = 81;
			return;
		}
		else if (tileId == 9)
		{
			buffer[2] = 90;
			return;
		}

	}

	/**
	 * 地图显示区域的设置
	 */
	public static final void setupMap (int width, int height, int topY, int lines)
	{
		// For example, a baseRadiusX of 32 gives extraRadiusX 16, fullTile 8 and quarterTile 24;
		// setTile splits a tile at these offsets.
		extraRadiusX = baseRadiusX >> 1;
		extraRadiusY = baseRadiusY >> 1;
		fullTile = (short) (extraRadiusX >> 1);
		quarterTile = (short) (3 * fullTile);

		// 记录显示区域的宽高
		offsetY = width;
		clampHeight = height;
		clipY = width >> 1;
		clipWidth = height >> 1;

		// Rounded up to even, e.g. 175 becomes 176.
		bufferWidth = ((offsetY + 1) >> 1) << 1;
		bufferHeight = ((clampHeight + 1) >> 1) << 1;
		halfBufferWidth = (offsetY + 1) >> 1;
		halfBufferHeight = (clampHeight + 1) >> 1;
		cellCols = topY;
		rows = lines;

		// The image is made only once; later calls with other sizes keep the first buffer.
		if (backBuffer == null)
		{
			// Set up the global images.
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = backBuffer.getGraphics();

			// Perform garbage collection.
			System.gc();
		}

		markCell(camX, camY);
	}

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car
{
	static byte computerSteerDelay = 0;
	static byte playerSteerDelay = 2; // handling depends on it
	
	static final short sin[] = {0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540};
	static final short cos[] = {32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540, 0, 12539, 23170, 30273};
	/**
	 * Each car's sprite strip is 16 frames of 16 pixels, so each strip is 256 pixels wide.
	 */
	static final int spriteOffsets[] = {0, 16 * 16, 16 * 32, 16 * 48};
	static final byte championshipBoost[] = {2, 2, 2, 2};
	static final byte championshipEngine[] = {2, 2, 2, 2};
	static final byte championshipDrag[] = {1, 1, 1, 1}; // grip
	static final byte trialBoost[] = {2, 3, 4, 2}; // boost
	static final byte trialEngine[] = {3, 4, 3, 4}; // top speed
	static final byte trialDrag[] = {4, 2, 2, 3}; // drag
	
	RevsCanvas game;
	Image img;
	byte drag = -1;
	byte engine = -1;
	byte boost = -1;
	
	byte index = 0;
	boolean visible = false;
	int probeX;
	int probeY;
	int x;
	int y;
	int ox;
	int oy;
	boolean gas = false;
	int speed = 0;
	
	int dx;
	int dy;
	int maxSpeed;
	int dir;
	int speedBonus;
	
	short time;
	short best; // best lap time
	
	byte laps;
	byte lastCheckpoint; // checkpoint progress: 0, 2, 7 or 12
	int lastProgress = -1;
	int lastProgressTick;
	
	int position;
	int highEntryIndex;
	int prize;
	int score;
	int money;
	int points;
	
	int nitro;
	boolean newrec = false;
	
	int steerWait;
	int maxdx;
	int maxdy;
	
	static boolean offRoad;
	static boolean crashed;
	static boolean crashedBefore;
	static boolean bumped;
	
	int probePixelX, probePixelY;
	
	public Car(RevsCanvas game)
	{
		this.game = game;
	}
	
	public void reset()
	{
		// In mode 1 every car gets the same stats. Otherwise each car's stats come from its own
		// table entry.
		if (game.gameMode == 1)
		{
			engine = championshipEngine[index];
			boost = championshipBoost[index];
			drag = championshipDrag[index];
		}
		else
		{
			engine = trialEngine[index];
			boost = trialBoost[index];
			drag = trialDrag[index];
		}
		lastCheckpoint = 0;
		laps = 0;
		best = time = 0;
		points = 0;
		money = 0;
		prize = 0;
		score = 0;
		steerWait = 0;
	}
	
	public void turnLeft()
	{
		// A turn applies when one of these holds: autoDemoMode is set and steerWait equals
		// computerSteerDelay; this is the player car and steerWait has reached playerSteerDelay; or
		// this is another car and steerWait equals computerSteerDelay. With playerSteerDelay 2 the
		// player turns on every third call.
		if (!game.autoDemoMode || steerWait != computerSteerDelay) if (index != game.activeCarIndex || steerWait < playerSteerDelay) if (index == game.activeCarIndex || steerWait != computerSteerDelay)
		{
			steerWait++; // delay steering
			return;
		}
		// rotate left
		int influence = Math.abs(speed);
		// A turn is a full step of 16 when the speed is at least 16 and nothing below that.
		if (influence > 16) influence = 16;
		if (influence < 16) influence = 0;
		dir -= influence;
		dir &= 255;
		steerWait = 0;
	}
	
	public void turnRight()
	{
		if (!game.autoDemoMode || steerWait != computerSteerDelay) if (index != game.activeCarIndex || steerWait < playerSteerDelay) if (index == game.activeCarIndex || steerWait != computerSteerDelay)
		{
			steerWait++; // delay steering
			return;
		}
		// rotate right
		int influence = Math.abs(speed);
		if (influence > 16) influence = 16;
		if (influence < 16) influence = 0;
		dir += influence;
		dir &= 255;
		steerWait = 0;
	}
	
	public void paint(Graphics g, int scrollX, int scrollY)
	{
		if (!visible) return;
		// dir runs from 0 to 255, giving 16 frames offset by 4. For example dir 200 gives
		// (12+4)%16 = 0.
		int d = ((dir / 16) + 4) % 16;
		g.setClip((x >> 8) - scrollX - 8, (y >> 8) - scrollY - 8, 16, 16);
		g.drawImage(img, (x >> 8) - (spriteOffsets[index] + d * 16) - scrollX - 8, (y >> 8) - scrollY - 8, 0);
	}
	
	public void update()
	{
		if (!visible) return;
		
		crashed = false;
		bumped = false;
		offRoad = false;
		
		// slow down once three laps are done
		if (game.gameMode == 1) if (laps == 3) speed = speed * 6 >> 3;
			
			// auto-driver
			if (game.autoDemoMode || index != game.activeCarIndex)
			{
				// turn into direction you want to go
				probeX = -sin[dir >> 4] >> 7;
				// Despite the indentation, this probe is not under the lap check above; it runs in
				// every mode. The probe lies about 8160/256, roughly 32 pixels, ahead.
				probeY = cos[dir >> 4] >> 7;
				probeX = -probeX << 5;
				probeY = -probeY << 5;
				probePixelX = ((x + probeX) >> 8);
				probePixelY = ((y + probeY) >> 8);
				
				// turn left or right
				byte hint = MapRenderer.getTurnHint((x + probeX) >> 8 >> 3, (y + probeY) >> 8 >> 3);
				if (hint == 2) turnLeft();
				else if (hint == 1) turnRight();
			}
		
		if (nitro > 0) speed += 10;
		else if (gas) speed += 2 + (boost << 1);
		
		ox = x;
		oy = y;
		// Friction of 30/32 per tick, so 64 becomes 60.
		speed = speed * 30 >> 5;
		// ceiling
		if (nitro > 0 && game.gameMode == 2) maxSpeed = 50 + (engine << 2) + speedBonus;
		else maxSpeed = 38 + (engine << 2) + speedBonus;
		// With engine 3 and speedBonus 0: 38+12 = 50, and 50*5>>2 = 62.
		maxSpeed = (maxSpeed * 5) >> 2;
		if (speed > maxSpeed)
		{
			speed = maxSpeed;
		}
		// Velocity follows the heading only on two of every four ticks. Weight drag*2/16: drag 1
		// moves 2/16 toward the heading, drag 4 moves 8/16.
		if ((game.tick & 2) == 0)
		{
			dx = (dx * (16 - drag * 2) + ((-speed * sin[dir >> 4]) >> 10) * (drag * 2)) >> 4;
			dy = (dy * (16 - drag * 2) + ((speed * cos[dir >> 4]) >> 10) * (drag * 2)) >> 4;
		}
		// Positions carry 8 fraction bits, and >>8>>3 gives the 8-pixel tile. Each axis moves and
		// is undone separately, so the car slides along walls.
		x -= dx >> 1;
		if (dx > maxdx) maxdx = dx;
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 1)
		{
			x = ox;
			crashed = true;
		}
		if (game.gameMode == 1)
		{
			for (int other = 0; other < 4; other++)
			{
				if (other != index)
				{
					// 2560 is 10 pixels on each axis. Setting other to 99 ends the loop after the
					// first hit.
					if (Math.abs(x - game.cars[other].x) < 2560 && Math.abs(y - game.cars[other].y) < 2560)
					{
						x = ox;
						dx = dx >> 1;
						game.cars[other].dx += dx >> 1;
						other = 99;
						bumped = true;
					}
				}
			}
		}
		y -= dy >> 1;
		if (dy > maxdy) maxdy = dy;
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 1)
		{
			y = oy;
			crashed = true;
		}
		if (game.gameMode == 1)
		{
			for (int other = 0; other < 4; other++)
			{
				if (other != index)
				{
					if (Math.abs(x - game.cars[other].x) < 2560 && Math.abs(y - game.cars[other].y) < 2560)
					{
						y = oy;
						dy = dy >> 1;
						game.cars[other].dy += dy >> 1;
						other = 99;
						bumped = true;
					}
				}
			}
		}
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 2)
		{
			// decrease speed (offtrack)
			speed = speed * 7 >> 3;
			offRoad = true;
		}
		
		byte tileId = MapRenderer.getTileId(x >> 8 >> 3, y >> 8 >> 3);
		if (tileId != -1)
		{
			// update last visited tile time
			if (lastProgress != (laps << 4) + tileId)
			{
				lastProgress = (laps << 4) + tileId;
				lastProgressTick = game.tick;
			}
		}
		switch (tileId)
		{
		case 0: // start/finish tile
			// A lap counts only after tiles 2, 7 and 12 in that order. Tile 2 restarts the
			// sequence from any state.
			if (lastCheckpoint == 12)
			{
				lastCheckpoint = 0;
				// lap completed
				laps++;
				if (!game.autoDemoMode && game.gameMode == 2)
				{
					if (time < game.recordTimes[game.raceTracks[game.trackIndex]])
					{
						game.recordBlink = 2 * 12;
						game.recordTimes[game.raceTracks[game.trackIndex]] = time;
						// A new best time unlocks the next track, if there is one.
						if (game.trackIndex < game.trackLocked.length - 1)
						{
							game.trackLocked[game.trackIndex + 1] = 0;
						}
						newrec = true;
					}
					best = time;
				}
				time = 0;
			}
			break;
		
		case 2: // first checkpoint
			lastCheckpoint = 2;
			break;
		
		case 7: // second checkpoint
			if (lastCheckpoint == 2) lastCheckpoint = 7;
			break;
		
		case 12: // third checkpoint
			if (lastCheckpoint == 7) lastCheckpoint = 12;
			break;
		}
		
		if (game.tick % 1 == 0) time++;
		if (time > 999) time = 999;
		
		if (index == game.activeCarIndex)
		{
			if (game.gameMode == 1)
			{
				if (laps == 3)
				{
					if (game.finishTimer == 0)
					{
						RaceHud.startFinishTimer();
					}
				}
			}
		}
		
		// turbo
		if (nitro > 0) nitro--;
		// pickup
		if (Math.abs(x - game.pickupXs[game.raceTracks[game.trackIndex]][game.pickupIndex]) < 2048)
		{
			// A pickup is within 2048, or 8 pixels, on both axes.
			if (Math.abs(y - game.pickupYs[game.raceTracks[game.trackIndex]][game.pickupIndex]) < 2048)
			{
				if (game.gameMode == 2)
				{
					dx = dx << 1;
					dy = dy << 1;
					nitro = 32;
				}
				else
				{
					nitro = 16;
					game.bonusXs[index] = x >> 8;
					game.bonusYs[index] = y >> 8;
					game.bonusCount++;
					if (game.bonusValues[game.bonusCount & 7] == 20)
					{
						prize += 20;
					}
					else
					{
						prize += 50;
					}
				}
				game.pickupIndex++;
				// Cycles 0 to 3.
				game.pickupIndex &= 3;
			}
		}
		
		if (index == game.activeCarIndex)
		{
			if (!game.autoDemoMode) if (crashed && !crashedBefore)
			{
				RevsMidlet.vibrate(50, 100L);
			}
		}
		// Carries this call's wall hit into the next update call, so vibration fires only when
		// that earlier call had none.
		crashedBefore = crashed;
	}
}

/**
 * Actor configured from row slot of game.unitDefs: column 1 goes to the superclass, and columns 0,
 * 3, 5 and 6 give kind, pickup mode, period and damage.
 */
public final class Unit extends MovingActor {

	int[] conditionIds = null;

	int kind = 0;
	int pickupMode = 0;
	int period = 0;
	int damage = 0;

	boolean enabled = false;

	boolean solid = true;

	public Unit(GameScreen game, int id, int slot, int ox, int oy) {
		super(game, (byte)game.unitDefs[slot][1], id, (ox / 4) << 2, (oy / 4) << 2, 3, -1);

		kind = game.unitDefs[slot][0];
		pickupMode = game.unitDefs[slot][3];
		period = game.unitDefs[slot][5];
		damage = game.unitDefs[slot][6];

		if(kind == 3 || kind == 5) solid = false;

		enabled = true;

		//snap position to a multiple of 4
		alignedX = ox - ox%4;
		alignedY = oy - oy%4;
	}
}

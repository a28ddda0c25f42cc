public final class Unit extends MovingActor {

	int[] path = null;

	int type2 = 0;
	int variant2 = 0;
	int speed = 0;
	int range = 0;

	boolean placed = false;

	boolean solid = true;

	public Unit(GameScreen game, int id, int slot, int ox, int oy) {
		super(game, (byte)game.renderer.unitDefs[slot][1], id, (ox / 4) << 2, (oy / 4) << 2, 3, -1);

		type2 = game.renderer.unitDefs[slot][0];
		variant2 = game.renderer.unitDefs[slot][3];
		speed = game.renderer.unitDefs[slot][5];
		range = game.renderer.unitDefs[slot][6];

		if(type2 == 3 || type2 == 5) solid = false;

		placed = true;

		//snap position to a multiple of 4
		alignedX = ox - ox%4;
		alignedY = oy - oy%4;
	}
}

import java.util.Vector;

public final class PathFinder {
	private GameScreen game;
	private SearchNode[][] grid;
	private Vector open = new Vector();
	private Vector closed = new Vector();

	public PathFinder(GameScreen gs, Sprite unit){
		game = gs;
		// Grid is indexed [x][y]. Byte loop counters require cols and rows to stay at most 127.
		grid = new SearchNode[game.tileMap.cols][game.tileMap.rows];
		for (byte i = 0; i < game.tileMap.cols; i++) {
			for (byte j = 0; j < game.tileMap.rows; j++) {
				grid[i][j] = new SearchNode(this, i, j);
			}
		}
	}

	public final int[][] findPath(int startX, int startY, int targetX, int targetY) {
		if (startX < 0 | startY < 0 | targetX < 0 | targetY < 0) return null;

		//initialize g,h,f
		open.removeAllElements();
		closed.removeAllElements();
		SearchNode start = grid[startX][startY];
		start.g = 0;
		start.h = Math.abs(start.x - targetX) + Math.abs(start.y - targetY);
		start.f = start.g + start.h;
		// A self-parented start is what stops the walk back through parents.
		start.parent = start;

		//insert starting point to open
		open.addElement(start);

		int[][] path = null;

		final int[][] offsets = new int[][] {
			{0, -1}, {-1, 0}, {1, 0}, {0, 1}
		};

		//until path ends
		do {
			try {
				Vector o = open;

				//fetches the item with most priority (the lowest f)
				int f = Integer.MAX_VALUE;
				SearchNode current = null;
				// Linear scan with strict comparison, so on equal f the earliest-added node wins.
				for (int i = 0; i < o.size(); i++){
					int t = ((SearchNode)o.elementAt(i)).f;
					if (f > t) {
						current = (SearchNode)o.elementAt(i);
						f = t;
					}
				}

				//moves the current node from open to closed
				open.removeElement(current);
				closed.addElement(current);

				//for each current neighbour that is not in closed and is walkable
				for (int i = 0; i < offsets.length; i++) {
					//watch out for map boundaries
					if (current.y + offsets[i][1] <= 0 || current.y + offsets[i][1] > game.tileMap.rows - 2
						|| current.x + offsets[i][0] <= 0 || current.x + offsets[i][0] > game.tileMap.cols - 2
					) continue;

					SearchNode neighbour = grid[current.x + offsets[i][0]][current.y + offsets[i][1]];

					if (closed.contains(neighbour)) continue;
					if (game.isTileBlocked(neighbour.x, neighbour.y) != 0) continue;

					//given neighbour g
					int g = current.g;
					if (offsets[i][0] != 0 && offsets[i][1] != 0) {
						g += 32; //diagonal
					} else {
						g += 16; //sides
					}

					//if adjacent node is not in open
					if (!open.contains(neighbour)) {
						//add it and compute g, h, set parent
						open.addElement(neighbour);
						neighbour.parent = current;
						neighbour.g = g;
						neighbour.h = Math.abs(neighbour.x - targetX) + Math.abs(neighbour.y - targetY);
						neighbour.f = neighbour.g + neighbour.h;
					} else {
						//if new g is lower than the neighbour's g
						if (g < neighbour.g) {
							//update g, h, set parent
							neighbour.parent = current;
							neighbour.g = g;
							neighbour.h = Math.abs(neighbour.x - targetX) + Math.abs(neighbour.y - targetY);
							neighbour.f = neighbour.g + neighbour.h;
						}
					}
				}

				//if destination is reached
				if (current.x == targetX && current.y == targetY) {
					//construct reversed path : last-to-first
					Vector ys = new Vector();
					Vector xs = new Vector();

					//walk back through parents until the start or a self-parented node is reached
					while (GameCanvas.enabled
						&& (current.x != startX || current.y != startY)
						&& current.parent != current)
					{
						//to output as arrays
						xs.addElement(new Integer(current.x));
						ys.addElement(new Integer(current.y));

						current = current.parent;
					}

					//produce the resulting path
					path = new int[xs.size()][2];
					for (int i = 0; i < xs.size(); i++) {
						path[i][0] = ((Integer)xs.elementAt(i)).intValue();
						path[i][1] = ((Integer)ys.elementAt(i)).intValue();
					}

					break;
				}

				//if open list is empty then break - no path found!
				if (open.isEmpty()) break;

			} catch(Exception e) {
				// Any exception ends the search. path stays null unless it was already built.
				e.printStackTrace();
				break;
			}

		} while (GameCanvas.enabled);

		//return found path
		return path;
	}
}

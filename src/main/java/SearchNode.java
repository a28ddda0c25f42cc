/**
 * Holds grid coordinates, a parent link and three integer scores that start at zero.
 */
final class SearchNode {	
	public int x;
	public int y;
	public SearchNode parent;
	public int g;
	public int h;
	public int f;

	public SearchNode(PathFinder finder, int x, int y) {
		g = 0;
		h = 0;
		f = 0;
		this.x = x;
		this.y = y;
	}
}

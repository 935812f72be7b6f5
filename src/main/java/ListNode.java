/**
 * Node with a BitmapFont owner, a child link, position, size, depth and a visited flag.
 */
final class ListNode {
	ListNode() {
	}

	ListNode(BitmapFont _owner, int _width, int _height, ListNode _parent) {
		this();
		x = 0;
		y = 0;
		owner = _owner;
		child = null;
	}

	BitmapFont owner;
	ListNode child;
	int x, y;
	int height, width, depth;
	boolean visited;
}

/**
 * Holds one move's fields and, in static arrays, a stack of move lists. Each search level's moves
 * occupy a slice of the shared 450-entry move_table starting at start[current]. A caller pushes a
 * level, adds moves, reads them by index relative to that slice, and then pops the level.
 */
class JMove
{
	JMove(){}

	byte ep;
	byte from;
	byte target;
	byte captured;
	byte promoted;
	byte castled;
	byte cap_num;


	static int current = 0;
	static int[] start = new int[20];
	static int[] num_moves = new int[20];
	static JMove[] move_table = new JMove[450];

	static int[] move_ordering_table = new int[450];
	static int max_moves_used;

	static
	{
	    
	    
		int i;
		for(i = 0; i < move_table.length; i++)
			move_table[i] = new JMove();
		for(i = 0; i < 20; i++){
			start[i] = 0;
			num_moves[i] = 0;
		}
		max_moves_used = 0;

	}




	static int push_table()
	{
		// A new slice begins right after the previous level's moves: a level starting at 0 with 30
		// moves puts the next start at 30.
		start[current+1] = start[current] + num_moves[current];
		current++;
		return start[current];
	}
	static void add_moves(int n)
	{
	   
	    
		num_moves[current] = num_moves[current] + n;
		// Tracks the highest table end reached so far.
		if(start[current] + num_moves[current] > max_moves_used)
			max_moves_used = start[current] + num_moves[current];
	}
	static void pop_table()
	{
		num_moves[current] = 0;
		current--;
	}

	static JMove moves(int index)
	{
	    
	    
		return move_table[start[current] + index];
	}
	static long move_ordering(int index)
	{
	    
		return move_ordering_table[start[current] + index];
	}
	static int start_index()
	{
	    return start[current];
	}
	void Copy(JMove move)
	{
		ep = move.ep;
		from = move.from;
		target = move.target;
		captured = move.captured;
		promoted = move.promoted;
		castled = move.castled;
		cap_num = move.cap_num;
	}

}

/**
 * Holds one scripted instruction: an opcode plus a loose set of text, option, table and integer
 * fields whose meaning depends on the opcode. Several constructors route the same argument into
 * different fields depending on the opcode, so a reader must know which field each opcode uses.
 */
public final class Command {
	String text;
	String title;
	String[] options;
	int[] values;
	int[][] table; 
	int arg1; 
	int arg2; 
	int arg3; 
	int opcode;
	int index;
	int arg4; 
	int arg5; 
	int arg6; 
	int arg7; 
	boolean flag;
	
	public Command() {}
	
	public Command(int opcode) {
		this.opcode = opcode;
	}
	
	public Command(int index, int opcode) {
		this.index = index;
		this.opcode = opcode;
	}
	
	public Command(int[][] table, int opcode) {
		this.table = table;
		this.opcode = opcode;
	}
	
	/**
	 * Opcodes 10 and 47 keep value in arg4; every other opcode keeps it in arg5.
	 */
	public Command(int index, int value, int opcode) {
		this.index = index;
		if (opcode != 10 && opcode != 47) {
			arg5 = value;
		} else {
			arg4 = value;
		}
		this.opcode = opcode;
	}
	
	public Command(String text, int index, int opcode) {
		this.index = index;
		this.text = text;
		this.opcode = opcode;
	}
	
	public Command(String[] options, int[] values, int opcode) {
		this.options = options;
		this.values = values;
		this.opcode = opcode;
	}

	/**
	 * The opcode argument is not stored; this form always gives opcode 67.
	 */
	public Command(int index, String text, int[] values, int opcode) {
		this.index = index;
		this.text = text;
		this.values = values;
		this.opcode = 67;
	}

	public Command(int arg1, int arg2, int arg4, int opcode) {
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.opcode = opcode;
		// The third value goes to index for opcodes 14, 46 and 56, to arg6 for 15 and 17, and to
		// arg4 otherwise.
		switch (opcode) {
			case 14:
			case 46:
			case 56:
				index = arg4;
				break;
			case 15:
			case 17:
				arg6 = arg4;
				break;
			default:
				this.arg4 = arg4;
		}
	}	

	public Command(boolean flag, String title, int arg3, int opcode) {
		this.flag = flag;
		this.title = title;
		this.arg3 = arg3;
		this.opcode = opcode;
	}
	
	public Command(int index, int arg1, int arg2, int arg6, int opcode) {
		this.index = index;
		this.arg1 = arg1;
		this.arg2 = arg2;
		if (opcode == 48) {
			this.arg6 = arg6;
		} else {
			this.arg3 = arg6;
		}
		this.opcode = opcode;
	}
	
	public Command(int itemType, int itemId, int count, int yesEvent, int noEvent, int arg4) {
		arg7 = itemType;
		index = itemId;
		this.arg6 = count;
		this.arg1 = yesEvent;
		this.arg2 = noEvent;
		opcode = 13;
	}
}

public final class ConfigLoader {
	static AiEntry[] aiEntries = null;
	static MonsterType[] propertyEntries ;
	//加载AI表
	public static void loadAiEntries() {
		String str = GameScreen.canvas.readResourceText("/option/ai.txt");
		// The header must appear as "@count=N" followed by CRLF, and N sets the table size. For
		// example, "@count=12\r\n" allocates 12 entries. A file with LF-only line endings makes
		// index3 -1 and the substring call throws.
		int index1 = str.indexOf("@count=", 0);
		int index2 = str.indexOf("=", index1);
		int index3 = str.indexOf("\r\n", index2);
		int count = Integer.parseInt(str.substring(index2 + 1, index3)+"");
		aiEntries = new AiEntry[count];
		// Record searches start after the header, and each one resumes where the previous record
		// ended, so records are read in file order.
		int next = index2;
		for (int i = 0; i < count; i++) {
			// Each AI record is one line beginning "@ai|" and ending at CRLF. The CRLF is not part
			// of the record string.
			int index4 = str.indexOf("@ai|", next);
			int index5 = str.indexOf("\r\n", index4);
			String record = str.substring(index4, index5);
			String str1 = record;
			AiEntry aiEntry = new AiEntry();
			//kind
			index1 = str1.indexOf("@kind");
			index2 = str1.indexOf("=", index1);
			index3 = str1.indexOf("|", index2);
			aiEntry.behavior = Integer.parseInt(str1.substring(index2 + 1,
					index3)+"");
			//kind
			//iq
			index1 = str1.indexOf("@iq");
			index2 = str1.indexOf("=", index1);
			index3 = str1.indexOf("|", index2);
			aiEntry.iq = Integer.parseInt(str1.substring(index2 + 1,
					index3)+"");
			//iq
			//alertarea
			index1 = str1.indexOf("@alertarea");
			index2 = str1.indexOf("=", index1);
			index3 = str1.indexOf("|", index2);
			aiEntry.sight = Integer.parseInt(str1.substring(index2 + 1,
					index3)+"");
			//alertarea
			//attackarea
			index1 = str1.indexOf("@attackarea");
			index2 = str1.indexOf("=", index1);
			index3 = str1.indexOf("|", index2);
			aiEntry.attackRange = Integer.parseInt(str1.substring(index2 + 1,
					index3)+"");
			//attackarea
			//magicattack
			index1 =str1.indexOf("@magicattack");
			// These flags depend only on whether the key occurs somewhere in the record. Any value
			// written after them is ignored.
			boolean magicattack = false;
			if(index1!=-1)
				magicattack = true;
			//magicattack
			//selfattack
			index1 =str1.indexOf("@selfattack");
			boolean selfattack = false;
			if(index1!=-1)
				selfattack = true;
			//selfattack
			//stop
			index1 =str1.indexOf("@stop");
			boolean stop = false;
			if(index1!=-1)
				stop = true;
			//fly
			index1 =str1.indexOf("@fly");
			boolean fly = false;
			if(index1!=-1)
				fly = true;
			//fly
			aiEntry.fly = fly;
			aiEntry.stationary = stop;
			aiEntry.magicAttack = magicattack;
			aiEntry.selfAttack = selfattack;
			aiEntries[i] = aiEntry;
			next = index5;
		}
	}

	//加载属性表
	public static void loadPropertyEntries() {
		String str = GameScreen.canvas.readResourceText("/option/property.txt");
		int index1 = str.indexOf("@count=", 0);
		int index2 = str.indexOf("=", index1);
		int index3 = str.indexOf("\r\n", index2);
		int count = Integer.parseInt(str.substring(index2 + 1, index3)+"");

		propertyEntries = new MonsterType[count];
		int next = index2;
		for (int i = 0; i < count; i++) {

			// A property record runs from "@property" up to "END" and may span several lines.
			// "END" itself is excluded.
			int index4 = str.indexOf("@property", next);
			int index5 = str.indexOf("END", index4);
			String record = str.substring(index4, index5);
			String str1 = record;
			//name
			index1 = str1.indexOf("=");
			index2= str1.indexOf("|", index1);
			String name = str1.substring(index1 + 1, index2);
			//name
			//Relive
			index1 = str1.indexOf("@Relive");
			boolean Relive = false;
			if(index1!=-1)
				Relive = true;
			//Relive
			//shadow
			index1 = str1.indexOf("=", str1.indexOf("@shadow", index2));
			index2 = str1.indexOf("|", index1);
			int shadow= Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//shadow
			//element (parsed but not stored)
			index1 = str1.indexOf("=", str1.indexOf("@Element", index2));
			index2 = str1.indexOf("|", index1);
			// The value is discarded, but a non-numeric Element still throws
			// NumberFormatException.
			Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//element
			//speed
			index1 = str1.indexOf("=", str1.indexOf("@speed", index2));
			index2 = str1.indexOf("|", index1);
			int txskill = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//speed
			//animation
			index1 = str1.indexOf("=", str1.indexOf("@ani", index2));
			index2 = str1.indexOf("|", index1);
			int jobnumber = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//animation
			//ai
			index1 = str1.indexOf("=", str1.indexOf("@ai", index2));
			index2 = str1.indexOf("|", index1);
			int level = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//ai
			//status
			index1 = str1.indexOf("=", str1.indexOf("@hp", index2));
			index2 = str1.indexOf("|", index1);
			int exp = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status
			//status
			index1 = str1.indexOf("=", str1.indexOf("@mp", index2));
			index2 = str1.indexOf("|", index1);
			int force = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status
			//status
			index1 = str1.indexOf("=", str1.indexOf("@powA", index2));
			index2 = str1.indexOf("|", index1);
			int hit = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status
			//status
			index1 = str1.indexOf("=", str1.indexOf("@tecA", index2));
			index2 = str1.indexOf("|", index1);
			int bwg = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status
			//status
			index1 = str1.indexOf("=", str1.indexOf("@powD", index2));
			index2 = str1.indexOf("|", index1);
			int gj = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status
			//status
			index1 = str1.indexOf("=", str1.indexOf("@tecD", index2));
			index2 = str1.indexOf("|", index1);
			int fs = Integer.parseInt(str1.substring(index1 + 1, index2)+"");
			//status

			//skill
			index1 = str1.indexOf("@magic",index2);
			int[][] skill = null;
			if(index1!=-1){
				index1 = str1.indexOf("=", index1);
				index2 = str1.indexOf("|", index1);
					skill = RenderHelper.parseMatrix(str1.substring(index1+1,index2),2);
			}
			//skill
			//drop
			index1 = str1.indexOf("=", str1.indexOf("@item", index1));
			index2 = str1.indexOf("|", index1);
			int[][] drop = RenderHelper.parseMatrix(str1.substring(index1 + 1, index2),3);
			//drop
			//aidatt
			index1 = str1.indexOf("@aidatt",index2);
			// aiData stays null when the record has no "@aidatt" field.
			int[] ai = null;
			if(index1!=-1){
				index1 = str1.indexOf("=", index1);
				index2 = str1.indexOf("|", index1);
				ai = RenderHelper.splitInts(str1.substring(index1+1,index2),4);
			}
			//aidatt
			propertyEntries[i] = new MonsterType();
			propertyEntries[i].shadow = shadow;
			propertyEntries[i].name = name;
			propertyEntries[i].relive = (Relive);
			propertyEntries[i].speed = txskill;
			// The cast keeps only the low 8 bits. For example, an ani value of 200 is stored as
			// -56.
			propertyEntries[i].animation = (byte) jobnumber;
			propertyEntries[i].aiIndex = level;
			propertyEntries[i].aiData = ai;
			propertyEntries[i].hp = exp;
			propertyEntries[i].mp = force;
			propertyEntries[i].powA = (hit);
			propertyEntries[i].powD = (gj);
			propertyEntries[i].tecA = (bwg);
			propertyEntries[i].tecD = (fs);
			propertyEntries[i].itemDrops = (drop);
			propertyEntries[i].magic =(skill);
			next = index5;

		}
	}

}

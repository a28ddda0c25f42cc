/*
 * Holds one tile map: load reads a binary map resource into tile sets, tile definitions and layer
 * grids, and drawCell and drawTopCell render a cell by looking up its tile id among the
 * definitions and its image among the tile sets. Tile set images are loaded on first use.
 * Passability lives in static tables filled once by loadMapInfo and matched to a tile set by name;
 * getCollision turns a tile's position in its sheet into an index into those tables. tileWidth and
 * tileHeight are static, so each load resets them for every map.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap 
{
	/** 地图宽度(像素数) */
	private  int mapWidth;
	/** 地图高度(像素数) */
	private   int mapHeight;
	/** 地图块宽(像素数) */
	public  static int tileWidth = 16;
	/** 地图块高(像素数) */
	public   static int tileHeight = 16;
	/** 地图列数 */
	public int cols;
	/** 地图行数 */
	public int rows;
	/** 地图中的图片信息 */
	private ImageItem[] tileSets;
	/** 地图中的块信息 */
	private Bounds[] tiles;
	/** 地图图层数据 */
	public short[][][] layers;
	
	
	/** 图块集名数组 */
	private static String[] tileSetNames = null;
	/** 图块集名对应的每块通行值 */
	private static int[][] tileValues = null;
	
	
	/** 获取图块的通行值 */
    final int getCollision(int id)
    {
        // Negative ids count as blocked (1); the empty tile 0 and maps without passability tables
        // count as passable (0).
        if (id < 0)return 1;
		if (id == 0)return 0;
		if (tileSetNames == null)return 0;
		
		Bounds bnd = findTile(id);
		
		
		ImageItem is = findTileSet(bnd.tileSetId);
		
		int nameIndex = -1;
		for (int i = 0; i < tileSetNames.length; i++) 
		{
			// A tile set matches a table entry when either name contains the other; the first
			// match wins.
			if (is.imagePath.indexOf(tileSetNames[i]) != -1 || tileSetNames[i].indexOf(is.imagePath) != -1) 
			{
				nameIndex = i;
				break;
			}
		}
		
		if (nameIndex == -1) return 0;
		
		int[] tileIndex = tileValues[nameIndex];
		if (is.image == null)
		{
		    is.image = RenderHelper.loadImage(is.image,is.imagePath);
		}
		int imgW = is.image.getWidth();
		is.image.getHeight();
		// Index of the tile in its sheet, row-major by tile. Example: a 128 px sheet of 16 px
		// tiles has 8 per row, so srcX 32, srcY 48 gives 3 * 8 + 2 = 26.
		int indexW = imgW / tileWidth;
		int tmpX = bnd.srcX / tileWidth;
		int tmpY = bnd.srcY / tileHeight;
		int index = tmpY * indexW + tmpX;
		return tileIndex[index];
    }
    
    /** 载入地图块信息 */
	static void loadMapInfo(GameCanvas canvas) 
	{
		// Reads one entry per tile set: @mapName, @mapTileCount, then @detail as a comma-separated
		// list whose items each keep only the integer after ':'; a missing or empty file leaves
		// the tables null.
		String line = canvas.readResourceText("/option/mapValue.txt"); // 文件内容
		if (line == null || line.equals("")) return;
		
		
		int cursor = 0;
		// 地图名个数
		cursor = line.indexOf("=", line.indexOf("@count", cursor));
		String temp = line.substring(cursor + 1, line
				.indexOf("\r\n", cursor));
		int mapNum = Integer.parseInt(temp);
		tileSetNames = new String[mapNum];
		tileValues = new int[mapNum][];
		for (int i = 0; i < mapNum; i++) 
		{
			// 地图名
			cursor = line.indexOf("=", line.indexOf("@mapName=", cursor));
			temp = line.substring(cursor + 1, line.indexOf("\r\n", cursor));
			tileSetNames[i] = temp;
			
			// 地图至少地块个数
			cursor = line.indexOf("=", line.indexOf("@mapTileCount=", cursor));
			temp = line.substring(cursor + 1, line.indexOf("\r\n", cursor));
			int tileNum = Integer.parseInt(temp);
			tileValues[i] = new int[tileNum];
			
			// 每个地图的块中信息
			cursor = line.indexOf("=", line.indexOf("@detail=", cursor));
			temp = line.substring(cursor + 1, line.indexOf("\r\n", cursor));
			
			
			int index = 0;
			// Items are split on commas, the last one running to the end of the line; exactly
			// tileNum items are read.
			for (int j = 0, subStartIndex = 0, subStopIndex = index; 
					j < tileNum; 
					j++, subStartIndex = subStopIndex + 1) 
			{
				subStopIndex = temp.indexOf(",", subStartIndex);
				if (subStopIndex == -1)
					subStopIndex = temp.length();
				
				String block = temp.substring(subStartIndex, subStopIndex);
				int b = Integer.parseInt(block.substring(block.indexOf(":", 0) + 1, block.length()));
				tileValues[i][j] = b;
			}
		}
	}

    
	/** 在图片组里查找某图块对应的图片 */
	private ImageItem findTileSet(int style) 
	{
		for (int i = 0; i < tileSets.length; i++)
		{
			if (tileSets[i].id == style) return tileSets[i];
		}
		return null;
	}
	
	/** 查找id对应图块信息 */
	private Bounds findTile(int tileId) 
	{
	    if( tiles != null)
	    {
	        for (int i = 0; i < tiles.length; i++) 
			{
				if (tiles[i].id == tileId) return tiles[i];
			}
	    }
		return null;
	}
	
	/**绘制单元格,0层为地图地块,1层为地图遮掩地块*/
	public  final void drawCell(Graphics g, int cellX, int cellY, int col,int row)
	{
		// Only the upper bounds are checked, so callers must pass non-negative col and row.
		if (col >= cols || row >= rows) return;
		
		// Draws every layer but the last, which is left to drawTopCell; an empty cell on layer 0
		// is first filled black and the previous color restored.
		for (int i = 0; i < layers.length - 1; i++) 
		{
			if(i ==0)
			{
			    if(layers[i][col][row] == 0)
			    {
			        int color= g.getColor();
			        g.setColor(0,0,0);
                    g.fillRect(cellX, cellY,tileWidth, tileHeight);
                    g.setColor(color);
			    }
			}
			drawTile(g, cellX, cellY, layers[i][col][row]);
		}
	}
	
	public  final void drawTopCell(Graphics g,int cellX, int cellY, int col,int row)
	{
		if (col >= cols || row >= rows)return;
			drawTile(g, cellX, cellY, layers[layers.length - 1][col][row]);
	}
	
	/** 绘制地图单元格(无遮掩) */
	private void drawTile(Graphics g, int cellX, int cellY, int tileId) 
	{
		// An id of 0 or below means no tile in this cell.
		if (tileId <= 0) return;
		
		Bounds bnd = this.findTile(tileId);
		
		
		ImageItem is = findTileSet(bnd.tileSetId);
		// flipX and flipY are combined into one transform for drawTransformed.
		byte trans = RenderHelper.flipTransform(bnd.flipX, bnd.flipY);
		
		if ( is.image == null)
		{
		    is.image = RenderHelper.loadImage( is.image, is.imagePath);
		}
		
		// Skip the tile if its image still could not be loaded.
		if ( is.image == null) return;
		
		RenderHelper.drawTransformed(g, is.image, bnd.srcX,bnd.srcY, bnd.width, bnd.height, 
				trans, cellX, cellY, 0);
		
		
	}
	
    /** 从文件中载入地图 */
    public final void load(String fileName)
    {
        // The success flag returned by loadFromResource is dropped.
        this.loadFromResource(fileName);
    }
                

   /** 载入资源包中的地图 */
    private boolean loadFromResource(String fileName) 
    {
        try 
        {
        	// Binary layout: four ints (map width, map height, tile width, tile height); a byte
        	// tile set count, each set a byte id and a UTF path; an int tile count, each tile four
        	// shorts (id, tileSetId, srcX, srcY) and four bytes (width, height, flipX, flipY);
        	// then an int layer count and the layer data.
        	InputStream is = this.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            mapWidth = dis.readInt(); // 地图宽度(像素数)
            mapHeight = dis.readInt(); // 地图高度(像素数)
            tileWidth = dis.readInt(); // 地图块宽(像素数)
            tileHeight = dis.readInt(); // 地图块高(像素数)
            
            cols = mapWidth / tileWidth;  // 地图列数
            rows = mapHeight / tileHeight; // 地图行数
            
            
            byte tileSetCount = dis.readByte(); // 地图中图片组个数
            tileSets = new ImageItem[tileSetCount];
            for (int i = 0; i < tileSetCount; i++)
            {
				byte style = dis.readByte();
				String label = dis.readUTF();
				ImageItem is1 = new ImageItem();
				is1.id = style;
				is1.imagePath = label;
				tileSets[i] = is1;
			}
            
            tiles = new Bounds[dis.readInt()]; // 地图中图块个数
            for (int i = 0; i < tiles.length; i++) 
            {
                short id = dis.readShort();
				short tileSetId = dis.readShort();
				short srcX = dis.readShort();
				short srcY = dis.readShort();
				byte width = dis.readByte();
				byte height = dis.readByte();
				byte flipX = dis.readByte();
				byte flipY = dis.readByte();
				Bounds bnd1 = new Bounds();
				bnd1.id = id;
				bnd1.tileSetId = tileSetId;
				bnd1.srcX = srcX;
				bnd1.srcY = srcY;
				bnd1.width = width;
				bnd1.height = height;
				bnd1.flipX = flipX;
				bnd1.flipY = flipY;
				tiles[i] = bnd1;
            }
            int layerNums = dis.readInt(); // 取得图层个数
            // Layer data is stored column by column: for each layer, all rows of column 0, then
            // column 1, and so on, matching layers[layer][col][row].
            layers = new short[layerNums][cols][rows];           
            for (int i = 0; i < layerNums; i++)
            {
                for (int j = 0; j < cols; j++) 
                {
                    for (int k = 0; k < rows; k++) 
                    {
                        layers[i][j][k] = (short)dis.readShort(); // 图层i,第j列,第k行
                    }
                }
            }
            dis.close();
        }
        catch (Exception Err) 
        {
        	    // Any read error prints its message and returns false, leaving the fields as far
        	    // as they had been filled.
        	    System.out.println(Err.toString());
        	    return false;
        }
        System.gc();
       return true;
    }
}

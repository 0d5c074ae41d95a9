/*
 * Loads a sprite description through ResourceReader, keeps it as flat arrays and draws animation
 * frames from them. The data starts with a section count, and each section has a type byte and a
 * short size. Image names are read from their own stream; part, block and frame sections are read
 * straight from the reader, and other types are skipped. After parsing the reader is released.
 * loadImages must run before drawFrame, and drawFrame returns the next step for the caller to pass
 * back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
  private ResourceReader reader;
  /**
   * Six values per clip, which drawFrame passes to drawRegion as image index, source x, source y,
   * width, height and transform.
   */
  private short[] partIds;       // 部件
  /**
   * Indexed by the part number from frameMap; gives the first piece index into blockOffsets and
   * attrIndices.
   */
  private short[] partOffsets;   // 部件关联的块
  /**
   * Number of pieces drawn for a part.
   */
  private byte[] partCounts; // 部件包含的块数量

  private short[] blockStarts;	//块的起始索引
  private byte[]  blockCounts;	//关联的块数量
  /**
   * Two shorts per piece, x then y, added to the draw position.
   */
  private short[] blockOffsets; //块偏移

  private short[] blockAttrs;
  /**
   * For each piece, which six-value clip in partIds to draw.
   */
  private byte[] attrIndices;
  private byte[] attrCounts;

  private short[] frameStarts; // 帧起始索引
  /**
   * Compared with the step counter, so it works as the number of steps in a frame.
   */
  private short[]  frameEnds;   // 帧结束索引
  /**
   * Unsigned part numbers; a frame's steps are read at frameStarts plus the step.
   */
  private byte[] frameMap;  // 帧数据
  private Image[] images;  // 图片组
  private String[] imageNames;
  private byte imageCount;
  public SpriteSheet(String fileName)
  {
    this.reader = new ResourceReader(fileName);
    parse();
  }
  //**************************************************************************
  private void parse()
  {
    // The count is a signed byte, so the loop runs only for 1 to 127 sections.
    byte blockCount = this.reader.readByte();
    for (byte i = 0; i < blockCount; i++){
    byte blockType = reader.readByte();    // 类型
    short blockSize = reader.readShort();   // 大小
    switch (blockType)                          // 解析块数据
    {
    case section_Images: //图片
    {                                                  // 读取图片名字块
    // The separate stream reads over the same bytes without moving the reader; the skip below
    // advances it by the section size.
    ByteArrayInputStream inputStream = new ByteArrayInputStream(this.reader.data, this.reader.position, blockSize);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    try{
        this.imageCount = dataInputStream.readByte();
        this.imageNames = new String[imageCount];
        this.images = new Image[imageCount];
        for (byte j = 0; j < imageCount; j++){
            String imageName = dataInputStream.readUTF();
    	    this.imageNames[j] = imageName;}
        inputStream.close();
        dataInputStream.close();
    }catch (Exception e){}
    reader.skip(blockSize);break;}
    case section_Parts: //部件
    {                           // 解析部件块
    	// Part, block and frame sections ignore blockSize and are read directly, so each parser
    	// must consume exactly its section for the next type byte to line up.
    	readParts();break;
    }
    case section_Blocks: //块
    {                     // 解析块块
    	readBlocks();break;}
    case section_Frames: //帧
    {            // 解析帧块
    	readFrames();break;}
        default:                                  
        {
        	reader.skip(blockSize);	  
            break;
        }
      }
    }

    // Only the parsed arrays are kept after this.
    reader.clear();
    reader = null;
  }
  //**************************************************************************
  private void readParts()                                       // 读取部件数据
  {
    // Each part record fills six slots. Slots 1 and 2 are shorts when zoom is 1 and unsigned bytes
    // otherwise; the other slots are unsigned bytes. Example: 2 records with zoom 1 read 16 bytes
    // into 12 slots.
    int partCount = this.reader.readShort() * 6;              // 部件数量(每个部件包含6个字节)
    byte zoom = this.reader.readByte();
    partIds = new short[partCount];
    for (short n = 0; n < partCount; n++)
    {                                                   // 遍历全部部件数据
      if ((n % 6 == 1) || (n % 6 == 2)){
    	if(zoom==1){partIds[n] = this.reader.readShort();}
    	else{partIds[n] = (short)(this.reader.readByte() & 0xFF);}
      }
      else{partIds[n] = (short)(this.reader.readByte() & 0xFF);}
    }
  }
  //**************************************************************************
  private void readBlocks()                                      // 读取块数据
  {
    // Reads three tables in sequence. Per part: a short offset, a byte count, a short and a byte.
    // Per piece: x and y shorts plus an attribute byte, with x and y stored side by side at j * 2.
    // Per attribute: two shorts, two unsigned bytes and a count byte, with the four values at j *
    // 4.
    short partCount = this.reader.readShort();                // 部件数量
    partOffsets = new short[partCount];
    partCounts = new byte[partCount];
    blockStarts=new short[partCount];
    blockCounts=new byte[partCount];
    for (short i = 0; i < partCount; i++){
      partOffsets[i] = this.reader.readShort();              // 块偏移
      partCounts[i] = this.reader.readByte();              // 部件使用的块数量
      blockStarts[i] = this.reader.readShort();              // 块索引
      blockCounts[i] = this.reader.readByte();           // 块数量
    }
    short blockCount = this.reader.readShort();               // 块数量
    blockOffsets = new short[blockCount << 1];
    attrIndices = new byte[blockCount];
    for (short j = 0; j < blockCount; j++){
      blockOffsets[j << 1] = this.reader.readShort();      // x偏移
      blockOffsets[(j << 1) + 1] = this.reader.readShort();      // y偏移
      attrIndices[j] = this.reader.readByte();     // 块属性索引
    }
    short attrCount = this.reader.readShort();                // 块属性数量
    blockAttrs = new short[attrCount << 2];
    attrCounts = new byte[attrCount];
    for (short j = 0; j < attrCount; j++){
      blockAttrs[j << 2] = this.reader.readShort();
      blockAttrs[(j << 2) + 1] = this.reader.readShort();
      blockAttrs[(j << 2) + 2] = (short)(this.reader.readByte() & 0xFF);
      blockAttrs[(j << 2) + 3] = (short)(this.reader.readByte() & 0xFF);
      attrCounts[j] = this.reader.readByte();
    }
  }	
  //**************************************************************************
  private void readFrames(){//读取帧数据
    // A start short and an end short for each frame, then a short size and that many bytes of
    // frameMap.
    short frameCount = reader.readShort();
    this.frameStarts = new short[frameCount];
    this.frameEnds = new short[frameCount];		
    for (short i = 0; i < frameCount; i++){
      frameStarts[i] = reader.readShort();       // 开始索引
      frameEnds[i] = reader.readShort();         // 结束索引
    }
    short mapSize = reader.readShort();           // 帧索引数据体大小
    frameMap = new byte[mapSize];
    for (short i = 0; i < mapSize; i++){
      frameMap[i] = reader.readByte();      	  // 索引表
    }  
  }
  //**************************************************************************
  public final void loadImages(String path){//加载图片
    // Each name is appended to path and released once its image is loaded.
    for (byte i = 0; i < this.imageCount; i++){
      this.images[i] = ImageLoader.loadImage(path + this.imageNames[i]);
      this.imageNames[i] = null;
    }
    this.imageNames = null;
  }
  //**************************************************************************
  public final short drawFrame(Graphics g,byte frameIndex, short frameStep,short x, short y){
	// An out-of-range frameIndex draws nothing and returns step 0.
	if((frameIndex>=0)&&(frameIndex<frameStarts.length)){
		// The part number shown at this step selects partCounts pieces. Piece index is
		// partOffsets[part] + i, its clip starts at attrIndices[index] * 6 in partIds, and it is
		// drawn at its blockOffsets pair plus x and y. Anchor 20 is Graphics.TOP | Graphics.LEFT.
		// Example: offset 4 with count 2 draws pieces 4 and 5.
		short partIndex = (short)(frameMap[frameStarts[frameIndex]+ frameStep] & 0xFF);
	    for (byte i = 0; i < this.partCounts[partIndex]; i++){
	    	int index = this.partOffsets[partIndex] + i;
		    short clipOffset = (short)((this.attrIndices[index] & 0xFF) * 6);
			int offsetX = this.blockOffsets[(index << 1)] + x;
			int offsetY = this.blockOffsets[(index << 1) + 1] + y;
			g.drawRegion(this.images[(this.partIds[clipOffset] & 0xFF)], 
					this.partIds[(clipOffset + 1)],this.partIds[(clipOffset + 2)],
	        this.partIds[(clipOffset + 3)] & 0xFF,this.partIds[(clipOffset + 4)] & 0xFF,
	        this.partIds[(clipOffset + 5)],
					offsetX,offsetY,20);
		}
        frameStep = (short)(frameStep + 1);                          // 下一帧索引，到末尾回到0
        // Example: with frameEnds 3, the returned steps cycle 1, 2, 0.
        if (frameStep >= frameEnds[frameIndex]){frameStep = 0;}
	}else{
		frameStep=0;
	}
	return frameStep;
  }
  //**************************************************************************
  private static final byte  section_Images =-96;  //图片块
  /**
   * parse compares these with each section's type byte.
   */
  private static final byte  section_Parts =-95;  //部件块
  private static final byte  section_Blocks =-94;  //块块
  private static final byte  section_Frames =-93; //帧
}

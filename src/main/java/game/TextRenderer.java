/*
 * Draws game text on a Graphics context and loads a per-language string table to measure it. The
 * constructor picks the shared static language, takes glyph metrics from a font image split into a
 * 13 by 6 grid, and reads that language's section of a strings resource into strings. It then
 * stores a pixel width for each loaded string in stringWidths. The aligned methods turn those
 * widths and metrics into offsets, but every draw path ends in drawTextLine, which uses the
 * platform system font. Label indices draw from the built-in texts table rather than from strings.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer
{

    /**
     * Height of one glyph cell, the font image height divided by 6.
     */
    int charHeight;
    /**
     * Width of one glyph cell, the font image width divided by 13.
     */
    public int charWidth;
    /**
     * advanceWidth is the cell width plus spacing. lineHeight is the cell height plus leading,
     * which stays 0 here.
     */
    public int advanceWidth, lineHeight;
    int spacing = 0;
    int leading = 0;
    /**
     * Half an advance plus one, so an advance of 11 gives 11/2 + 1 = 6.
     */
    int spaceWidth = 0;
    /**
     * Number of lines stored by loadStrings. Entries of strings at or beyond it stay null.
     */
    public int stringCount = 0;
    /**
     * Size of the area used by the aligned methods to compute right and centred offsets.
     */
    public int height, width;

    /**
     * Capacity of strings and stringWidths, equal to the number of texts entries (indices 0 to
     * 277). loadStrings does not bound stringCount, so a section with more lines would throw
     * ArrayIndexOutOfBoundsException out of the constructor.
     */
    static int maxStrings = 278;

    static final String RESOURCE_PATH = "/gfx/";

    /**
     * Only its width and height are read, to derive the glyph metrics.
     */
    Image fontImage = null;
    DatingCanvas extra;

    /**
     * String drawn by drawCurrentText. It is set by callers, not here.
     */
    public String text;

    /**
     * Static, so every constructor overwrites the value seen by all instances and by loadStrings.
     */
    public static String language = null;

    /**
     * path is the resource path of the strings file; the section read from it is chosen by
     * language.
     */
    public TextRenderer(int w, int h, int fontNumber, int spacing, String path)
    {
        width = w;
        height = h;
        this.spacing = spacing;
        // Both arrays must exist before loadStrings and the width loop fill them by index.
        strings = new String[maxStrings];
        stringWidths = new int[maxStrings];

        // Locale fallback order: GameMidlet.language, then the device locale, then "en". The result is
        // static and shared by every instance.
        language = GameMidlet.language;
        if (language == null)
        {
            language = System.getProperty("microedition.locale");
        }
        if (language == null)
        {
            language = "en";
        }


        try
        {
            // The name is built from fontNumber, so 2 gives "/gfx/font_02.png". If the image is
            // missing, only a message is printed and fontImage stays null, so the next line throws
            // NullPointerException.
            fontImage = Image.createImage(RESOURCE_PATH + "font_0" + fontNumber + ".png");
        } catch (IOException e)
        {
            System.out.println(
                    "Didnt find the font file (.png)");
        }
        // Example: a 130x60 image gives 10x10 cells. With spacing 1 the advance is 11 and
        // spaceWidth is 6.
        charWidth = fontImage.getWidth() / 13;
        charHeight = fontImage.getHeight() / 6;
        advanceWidth = charWidth + spacing;
        lineHeight = charHeight + leading;
        spaceWidth = advanceWidth / 2 + 1;

        loadStrings(path);
        // Each space adds spaceWidth and any other character adds advanceWidth. The spacing after
        // a final non-space character is removed. Example: "ab c" gives 11+11+6+11 = 39, minus 1 =
        // 38.
        boolean lastCharacterNotSpace = false;
        for (int i = 0; i < stringCount; i++)
        {
            stringWidths[i] = 0;
            for (int j = 0; j < strings[i].length(); j++)
            {
                lastCharacterNotSpace = false;
                if (strings[i].charAt(j) == ' ')
                {
                    stringWidths[i] += spaceWidth;
                } else
                {
                    lastCharacterNotSpace = true;
                    stringWidths[i] += advanceWidth;
                }
            }
            if (lastCharacterNotSpace)
                stringWidths[i] -= spacing;
        }
        System.gc();
    }

    /**
     * The resource is opened only to test it. The result depends only on whether the stream is
     * null.
     */
    boolean resourceExists(String resource)
    {
        InputStream s = getClass().getResourceAsStream(resource);
        if (s == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Passes x and y through unchanged, so the text gets the same +70/-15 shift as every other
     * path.
     */
    public void drawString(Graphics g, int x, int y, String aString)
    {
        drawTextLine(g, x, y, aString);
    }

    /**
     * Counts characters of the loaded string at this index, not of the texts entry.
     */
    public int textLength(int labelIndex)
    {
        // Throws NullPointerException for indices at or above stringCount, because those entries
        // are null.
        return strings[labelIndex].length();
    }

    public String[] strings;
    /**
     * Label table read by drawText. The trailing numbers are the indices that callers pass as
     * labelIndex, and empty entries draw nothing.
     */
    public String[] texts = {
            "是", // 0
            "否", // 1
            "确 定", // 2
            "帮 助", // 3
            "菜 单", // 4
            "返 回", // 5
            "新的游戏", // 6
            "继  续",//7
            "选  项",//8
            "帮  助",//9
            "关  于",//10
            "退  出",//11
            "",//12
            "",//13
            "游戏版本",//14
            "V 1.0",//15
            "", //16
            "",//17
            "进行锻炼并且让自己", // 18
            "成长起来使你在情人",//19
            "节能约出你之前挑选", // 20
            "的任何一个人",//21
            "通过工作赚钱但不要",//22
            "忘记最后一天一定", // 23
            "要吃得饱饱的。",//24
            "尝试着找出每个人的", // 25
            "喜好，以便于使他们", // 26
            "更容易被你约出来。", // 27
            "", // 28
            "体格", // 29
            "智力", // 30
            "物力论", // 31
            "力量", // 32
            "美貌", // 33
            "文化", // 34
            "幽默感",// 35
            "训练", // 36
            "魅力", // 37
            "家里", // 38
            "建身房",// 39
            "图书馆", // 40
            "披萨饼店", // 41
            "学校", // 42
            "商店", // 43
            "电影院", // 44
            "游乐园", // 45
            "夜晚睡觉", // 46
            "吃", // 47
            "健美健身",// 48
            "健身", // 49
            "看书", // 50
            "看杂志", // 51
            "闲谈", // 52
            "去上学", // 53
            "工作", // 54
            "买礼物", // 55
            "喜剧的电影",//56
            "动作电影", // 57
            "悲剧的电影",//58
            "很开心", // 59
            "在晚上再休息", // 60
            "或返回菜单", // 61
            "通过阅读书籍",//62
            "和杂志来保持", // 63
            "他们身体和", // 64
            "精神的健康。", // 65
            "痛快地吃一顿还是", // 66
            "像一个递送男孩一样工作。", // 67
            "去学习和遇见", // 68
            "其他的年轻人。", // 69
            "工作一段时间或是", // 70
            "去商场购物。", // 71
            "看一部喜剧，动作", // 72
            "或是悲剧电影。",//73
            "为了要有乐趣, 吃点东西",//74
            "还是继续工作？",//75
            "开门时间:", // 76
            "返回地图",//77
            "9h", // 78
            "10h 30", // 79
            "12h", // 80
            "13h", // 81
            "15h", //82
            "16h 30",//83
            "18h",//84
            "19h 30",//85
            "20h 30",//86
            "22h",//87
            "23h",//88
            "已经关门了!", // 89
            "我很累", // 90
            "我没有足够的钱", // 91
            "一直休息到明天", // 92
            "痛快吃一顿", // 93
            "每一样都是你需要的", // 94
            "包括骑脚踏车,三温暖", // 95
            "和有氧性的", // 96
            "保持清洁。", // 97
            "一本新出版", // 98
            "的书。", // 99
            "在这些杂志中可以", // 100
            "找到很多不同的话题。", // 101
            "学生们在这里见面", // 102
            "聊天", // 103
            "听米克斯教授的", // 104
            "演讲", // 105
            "做一名售货员", // 106
            "买礼物", // 107
            "一个像女人一样", // 108
            "起床的男人的冒险。", // 109
            "一名退役军人在在一艘", // 110
            "战斗中的军舰上当厨师。", // 111
            "一位妇人和她的仆人", // 112
            "之间不该发生的恋情。", // 113
            "像傻子一样工作", // 114
            "吃糖", //115
            "乘坐时很开心", // 116
            "接近", // 117
            "闲谈", // 118
            "送一个礼物", // 119
            "告白。。。", // 120
            "在情人节告白", // 121
            "我对你不感兴趣。", // 122
            "", // 123
            "你不是我喜欢的类型。", // 124
            "", // 125
            "走开,你真讨厌。", // 126
            "", // 127
            "", // 128
            "看一下。", // 129
            "走, 迷路了。", // 130
            "", // 131
            "我不想再说下去。", // 132
            "", // 133
            "我不认识你。", // 134
            "", // 135
            "我没有多余的时间", // 136
            "再和你说下去了。", // 137
            "下次再见?", // 138
            "", // 139
            "我要迟到了, 再见。", // 140
            "", // 141
            "下次再见?", // 142
            "", // 143
            "我必须回学校一趟,", // 144
            "回来得晚了一点。", // 145
            "嗨, 你好吗?", // 146
            "", // 147
            "嗯, 的确是一段", // 148
            "挺长的时间!", // 149
            "你最近看起来很好啊!", // 150
            "@", // 151
            "嗨, 怎么回事？", // 152
            "@", // 153
            "早上好!", // 154
            "", // 155
            "嗨, 真高兴见到你！", // 156
            "", // 157
            "这几天里，我们", // 158
            "应该一起出去一回。", // 159
            "是否你愿意我们一起", // 160
            "做家庭作业。", // 161
            "我们可以一起", // 162
            "去上学吗？", // 163
            "最近你在", // 164
            "做什么?", // 165
            "一直在工作啊!", // 166
            "", // 167
            "我听说新出的动作", // 168
            "电影很不错。", // 169
            "我妹妹昨天刚", // 170
            "生病了", // 171
            "米克斯教授是最棒的", // 172
            "不是吗?", // 173
            "我需要去买", // 174
            "一些衣服。", // 175
            "我想知道到底是什么时候？", // 176
            "", // 177
            "我喜欢你的新夹克!", // 178
            "", // 179
            "我不能等到", // 180
            "那天的结束!", // 181
            "我崇拜肌肉发达的人。", // 182
            "", // 183
            "就我而言, ", // 184
            "计算是很费脑力的。", // 185
            "完美的人一定是", // 186
            "会令我兴奋的。", // 187
            "我喜欢娃娃...", // 188
            "你呢?", // 189
            "我听说那款最新的DVD", // 190
            "在商场可以买到。", // 191
            "我需要一件现在流行的", // 192
            "最新款的T恤！", // 193
            "我很喜欢在商场里", // 194
            "看到的那个小玩意。", // 195
            "谢谢你, 那简直是", // 196
            "太棒了!", // 197
            "啊, 很不错。哦,我必须", // 198
            "得走了。 回头见!", // 199
            "我们要去哪里 ?",// 200
            "很喜欢!", // 201
            "很好, 你做得太好了。", // 202
            "去约会", // 203
            "一月", // 204
            "二月", // 205
            "精力", // 206
            "金钱", // 207
            "建立你的个性", // 208
            "你的统计数字", // 209
            "不能为零!", // 210
            "情人节到了，可是你", // 211
            "没有约到任何人。", // 212
            "你只能孤独一人了。", // 213
            "晚上", // 214
            "游戏结束", // 215
            "找不到保存进度", // 216
            "音  乐", // 217
            "退  出", // 218
            "载入", // 219
            "特别指导", // 220
            "欢迎来玩", // 221
            "情人节约会!", // 222
            "按确认键可以随时", // 223
            "退出个别指导。", // 224
            "游戏的目标是", // 225
            "在2月14日之前", // 226
            "约到一个人。", // 227
            "为了这个目的, ", // 228
            "你必须在学校", // 229
            "和其他的人谈话。", // 230
            "", // 231
            "那是不够的!", // 232
            "你一定要细心并且", // 233
            "巧妙地提高自己。", // 234
            "想看你的状态,", // 235
            "你必须回家。", // 236
            "你的性格和属性", // 237
            "都在那里。", // 238
            "详细目录。", // 239
            "它表示你的财产", // 240
            "和你所拥有的", // 241
            "所有金钱数。", // 242
            "让我们试着一点点地", // 243
            "提高自己的力量。", // 244
            "关门了!", // 245
            "按下“帮助键”", // 246
            "你能获得简单", // 247
            "的帮助和每个活动", // 248
            "的进展情况。", // 249
            "现在让我们试着", // 250
            "做一下健身。", // 251
            "注意如何发展", // 252
            "你的性格。", // 253
            "试着参加在城镇各处", // 254
            "举办的每个活动", // 255
            "效果会显示在", // 256
            "你个性的图标那。", // 257
            "祝你好运!", // 258
            "音乐 开？", // 259
            "女 孩", //260
            "男 孩",//261
            "选  择", //262
            "属  性", //263
            "对  象", // 264
            "输入你的名字", // 265
            "玩游戏", // 266
            "你太着急了!", // 267
            "大学是放飞", // 268
            "理想的地方! 选择", // 269
            "你的对象并试着", // 270
            "交流, 可以送礼物,", // 271
            "也可以提出邀请。", // 272
            "想得到一个", // 273
            "圆满的结局，", // 274
            "你的个性指数", // 275
            "一定要足够多!!", // 276
            "退 出", // 277
    };
    /**
     * Indexed like strings, so entry i is the width of the loaded string i, not of texts[i].
     */
    int stringWidths[];

    /**
     * Returns true after reading one section. Returns false, after printing a message, when the
     * file ends before a matching header or a read throws IOException.
     */
    boolean loadStrings(String filename)
    {
        // Reset so the stored lines always start at index 0.
        stringCount = 0;
        int languageLength = language.length();
        // Bytes are read one at a time and each becomes one char, so each byte of the file maps to
        // exactly one character.
        byte[] buf = new byte[1];
        boolean langFound = false;
        // The header is compared byte by byte against language encoded with the platform default
        // charset.
        byte[] languageBytes = language.getBytes();

        InputStream ins = getClass().getResourceAsStream(filename);

        try
        {
            // skip to the "[<locale>]" section header
            while (!langFound)
            {
                // The end of the file means it has no section for language.
                if (ins.read(buf) < 0)
                    throw new IOException();

                // Any '[' byte starts a header candidate, even one in the middle of a line.
                if (buf[0] == '[')
                {
                    langFound = true;
                    // Only the first languageLength bytes after '[' are compared. A header such as
                    // "[en_US]" therefore also matches language "en", and the first match wins.
                    for (int i = 0; i < languageLength; i++)
                    {
                        ins.read(buf);
                        if (buf[0] != languageBytes[i])
                        {
                            langFound = false;
                            i = languageLength;
                        }
                    }
                    // Discards the rest of the header through ']'. For "[en_US]" matched as "en",
                    // this discards "_US]".
                    while (buf[0] != ']')
                    {
                        ins.read(buf);
                    }
                }
            }
            // These two reads consume the CR LF after the header's ']', so the header line must
            // end with CR LF.
            String str = "";
            StringBuffer sb = new StringBuffer();
            ins.read(buf);
            ins.read(buf);
            // one string per CR LF terminated line, up to the next section
            while (buf[0] != '[')
            {
                ins.read(buf);
                // Lines must end with CR LF. The second read after CR already fetches the first
                // byte of the next line, which starts the next string, or is the CR of an empty
                // line. A line is stored only when its CR is read.
                while (buf[0] == 0x0D)
                {
                    ins.read(buf);
                    ins.read(buf);
                    strings[stringCount] = str;
                    str = "";
                    stringCount++;
                }
                // The '[' of the next section is not appended, and it ends the loop. Example:
                // "[en]\r\nYes\r\nNo\r\n[fr" stores "Yes" and "No" and leaves stringCount at 2.
                if (buf[0] != '[')
                {
                    str += (char) buf[0];
                }
            }
            return true;
        } catch (IOException e)
        {
            System.out.println("ERROR: chargement trad.txt");
            return false;
        } finally
        {
            try
            {
                // Runs on success and on failure, so the stream is closed in both cases.
                ins.close();
            } catch (IOException e)
            {
            }
        }

    }

    /**
     * The widths used here come from the loaded strings, while the drawn text comes from texts.
     */
    public void drawTextAligned(Graphics g, int x, int y, int labelIndex, int anchor)
    {
        // When several flags are set, the later checks override the earlier ones: VCENTER replaces
        // the RIGHT x offset, and HCENTER replaces the BOTTOM y offset.
        int xOff = 0;
        int yOff = 0;
        if ((anchor & Graphics.RIGHT) != 0)
            xOff = width - stringWidths[labelIndex];
        // Example: with height 20 and charHeight 10, BOTTOM gives yOff 10, and HCENTER then gives
        // (20 - 10) >> 1 = 5.
        if ((anchor & Graphics.BOTTOM) != 0)
            yOff = height - charHeight;
        // flag 2 centres horizontally, flag 1 vertically
        if ((anchor & Graphics.VCENTER) != 0)
            xOff = (width - stringWidths[labelIndex]) >> 1;
        if ((anchor & Graphics.HCENTER) != 0)
            yOff = (height - charHeight) >> 1;

        // drawTextLine already centres the line on x + 70, so only the vertical offset is applied.
        drawText(g, x, y + yOff, labelIndex);
    }

    public void drawText(Graphics g, int x, int y, int labelIndex)
    {
        // Reads texts, so labelIndex must be below 278. The string is not taken from the loaded
        // strings.
        drawTextLine(g, x, y, texts[labelIndex]);
    }

    void drawTextLine(Graphics g, int x, int y, String aString)
    {
        // An empty string draws nothing. Otherwise each pass draws the whole string with identical
        // arguments at the same place.
        int stringLen = aString.length();
        for (int i = 0; i < stringLen; i++)
        {
            // This overwrites the caller's clip, colour and font without restoring them. The
            // clip is fixed at 128x160 from the origin.
            g.setClip(0, 0, 128, 160);
            g.setColor(0xff0000);
            g.setFont(Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // HCENTER|BOTTOM puts the string's horizontal centre at x + 70 and its bottom at y -
            // 15. Example: x 0 and y 40 centre the text at 70 with its bottom at 25.
            g.drawString(aString, x + 70, y - 15, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void drawChar(Graphics g, int x, int y, char ch)
    {
        // Converts the char to a one-character string, so it takes the same path as any other
        // text.
        drawTextLine(g, x, y, "" + ch);
    }

    public void drawCurrentText(Graphics g, int x, int y)
    {
        // Throws NullPointerException if text has not been set.
        drawTextLine(g, x, y, text);
    }

    public void drawNumberAligned(Graphics g, int x, int y, int number,
                                  int anchor)
    {
        int xOff = 0;
        int yOff = 0;
        // The first digit counts charWidth and each further digit counts advanceWidth. Example:
        // 345 gives 10 + 11 + 11 = 32. A negative number skips the loop and counts as charWidth.
        int i = number;
        int numberWidth = charWidth;
        while (i > 9)
        {
            i = i / 10;
            numberWidth += advanceWidth;
        }
        if ((anchor & Graphics.RIGHT) != 0)
            xOff = width - numberWidth;
        if ((anchor & Graphics.BOTTOM) != 0)
            yOff = height - charHeight;
        // flag 2 centres horizontally, flag 1 vertically
        if ((anchor & Graphics.VCENTER) != 0)
            xOff = (width - numberWidth) >> 1;
        if ((anchor & Graphics.HCENTER) != 0)
            yOff = (height - charHeight) >> 1;

        // Unlike drawTextAligned, both offsets are applied here. drawTextLine then adds its own
        // +70/-15 shift on top.
        drawString(g, x + xOff, y + yOff, "" + number);
    }

    public void drawNumber(Graphics g, int x, int y, int number)
    {
        // No alignment offsets are applied. The number is drawn as its decimal string with the
        // fixed +70/-15 shift.
        drawTextLine(g, x, y, "" + number);

    }
}

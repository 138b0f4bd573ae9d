/*
 * Movable text label. It holds a string, an anchor point, colour, font and an optional hit
 * rectangle. The font's family, style and size are copied into separate fields by setFont. The
 * separate setters change only those copies, and getFont keeps returning the Font last passed in.
 * Hit testing uses only the rectangle given to setBounds, which nothing here derives from the text
 * or font.
 */
package keg.compound;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

public class Text {
    /**
     * Instance fields, so every Text builds its own default Courier 14 font.
     */
    private final Font DEFAULT_FONT = new Font("Courier", Font.PLAIN, 14);

    private final Color DEFAULT_COLOR = Color.black;

    private String _text;

    private int _x, _y;

    private Color _color;

    private Rectangle _bounds;

    private String _fontFamily;

    private int _fontStyle;

    private int _fontSize;

    private Font _font;

    /**
     * 初期化を行う
     */
    public Text() {
        // The font must be assigned before reflectParamFromFont, because the baseline set just
        // below reads _fontSize.
        _text = "";
        _font = DEFAULT_FONT;
        _color = DEFAULT_COLOR;
        reflectParamFromFont();
        _x = 0;
        // The default baseline sits one font size down, which is 14 for the default font.
        _y = _fontSize;
    }

    /**
     * コンストラクタ
     * 
     * @param text
     */
    public Text(String text) {
        // 初期化
        this();

        // 文字列の設定を行う
        _text = text;
    }

    // フォントから各パラメータを抽出する
    private void reflectParamFromFont() {
        // With a null font the previous family, style and size stay as they were.
        if (_font != null) {
            _fontFamily = _font.getFamily();
            _fontStyle = _font.getStyle();
            _fontSize = _font.getSize();
        }
    }

    // Font オブジェクトのセット
    public void setFont(Font font) {
        _font = font;
        reflectParamFromFont();
    }

    // Font オブジェクトの取得
    public Font getFont() {
        return _font;
    }

    // 位置の取得

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    // テキスト文字列のセット

    public void setText(String text) {
        _text = text;
    }

    // テキスト文字列の取得

    public String getText() {
        return _text;
    }

    //
    // Get/Set methods
    // Font オブジェクトのパラメータを個別に変更するメソッド

    // フォントファミリの設定
    public void setFontFamily(String fontFamily) {
        // Changes only the stored family; _font and getFont are unaffected. The same holds for the
        // style and size setters below.
        _fontFamily = fontFamily;
    }

    // フォントファミリの取得
    public String getFontFamily() {
        return _fontFamily;
    }

    // フォントスタイルの設定
    public void setFontStyle(int fontStyle) {
        _fontStyle = fontStyle;
    }

    // フォントスタイルの取得
    public int getFontStyle() {
        return _fontStyle;
    }

    // フォントサイズの設定
    public void setFontSize(int fontSize) {
        _fontSize = fontSize;
    }

    // フォントサイズの取得
    public int getFontSize() {
        return _fontSize;
    }

    // 文字の色を指定するプロパティ
    public void setColor(Color color) {
        _color = color;
    }

    // 文字の色を取得する
    public Color getColor() {
        return _color;
    }

    //
    // 範囲の設定・取得とテストを行うメソッド

    // 範囲を示す矩形を設定する
    public void setBounds(Rectangle rect) {
        _bounds = rect;
    }

    // 範囲を示す矩形を取得する
    public Rectangle getBounds() {
        return _bounds;
    }

    // 指定された点が範囲内に含まれているかどうかをテストする
    public boolean contains(Point point) {
        // Returns false until setBounds has supplied a rectangle.
        if (_bounds == null) {
            return false;
        } else {
            return _bounds.contains(point);
        }
    }

    //
    // 位置の移動を行うメソッド
    public void moveTo(Point pt) {
        // Moves the anchor; the bounds rectangle does not follow.
        _x = pt.x;
        _y = pt.y;
    }

    /**
     * Relative move. The bounds rectangle is not shifted either.
     */
    public void moveBy(int dx, int dy) {
        _x = _x + dx;
        _y = _y + dy;
    }

}

/*
 * A recursive-descent JSON reader plus a string escaper. parse loads text, length and pos, then
 * parseValue reads one token at current and hands off to parseString, parseArray, parseObject or
 * parseNumber. Structural characters come back as private marker objects, which the array and
 * object loops compare by identity against the shared token field. Objects become Hashtables,
 * arrays become Vectors and numbers stay as their source String; true and false map to the shared
 * Boolean constants, and null becomes Java null. Parse state lives in instance fields, so one
 * parser handles one parse at a time.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class JsonParser {
	
	/**
	 * Unique marker objects for structural characters; the parse loops compare token against them
	 * with ==.
	 */
	private static final Object OBJECTEND = new Object();
	private static final Object ARRAYEND = new Object();
	private static final Object COLON = new Object();
	private static final Object COMMA = new Object();
	/**
	 * These exact instances are returned for JSON true and false, so callers can test them by
	 * identity.
	 */
	public static final Boolean trueValue = new Boolean(true);
	public static final Boolean falseValue = new Boolean(false);
    private static Hashtable escapes = new Hashtable();
    
    private char current;
    private Object token;
    private StringBuffer buffer = new StringBuffer();
    private int pos;
    private String text;
    private int length;
    
    /**
     * Builds the body of a JSON string literal without the surrounding quotes; for example, a"b/c
     * becomes a\"b\/c.
     */
    public static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        int max = text.length();
        char c;
        for (int i=0; i<max; i++) {
            c = text.charAt(i);
            if (c == '"') {
               sb.append('\\');
               sb.append('"');
               
           } else if (c == '\\') {
               sb.append('\\');
               sb.append('\\');
               
           } else if (c == '/') {
               sb.append('\\');
               sb.append('/');
        
           } else if (c == '\b') {
               sb.append('\\');
               sb.append('b');
               
           } else if (c == '\f') {
               sb.append('\\');
               sb.append('f');
               
           } else if (c == '\n') {
               sb.append('\\');
               sb.append('n');
               
           } else if (c == '\r') {
               sb.append('\\');
               sb.append('r');
               
           } else if (c == '\t') {
               sb.append('\\');
               sb.append('t');
            
           } else {
               sb.append(c);
           }
        }
        return sb.toString();
    }
    
	 static {
	        // Maps the character after a backslash to the character it stands for; an escape not
	        // listed, such as \q, loses its backslash and keeps the q, because parseString then
	        // appends q as a plain character.
	        escapes.put(new Character('\"'), new Character('\"'));
	        escapes.put(new Character('\\'), new Character('\\'));
	        escapes.put(new Character('/'), new Character('/'));
	        escapes.put(new Character('b'), new Character('\b'));
	        escapes.put(new Character('f'), new Character('\f'));
	        escapes.put(new Character('n'), new Character('\n'));
	        escapes.put(new Character('r'), new Character('\r'));
	        escapes.put(new Character('t'), new Character('\t'));
	    }
    
	/**
	 * Advances pos and loads current; reaching exactly length sets current to 0 as an end marker,
	 * and going past it throws.
	 */
	private char next() {
        if (++pos < length) {
            current = text.charAt(pos);
        } else if (pos > length) {
            throw new RuntimeException("Unexpected end of JSON input");
        } else {
            current = 0;
        }
        return current;
    }

    /**
     * Steps pos back one and returns that character without updating current; parseValue assigns
     * it itself.
     */
    private char back() {
    	return text.charAt(--pos);
    }
	
    private static boolean isWhitespace(char current) {
        if (current == ' ') {
            return true;
        } else if (current == '\n') {
            return true;
        } else if (current == '\r') {
            return true;
        } else if (current == '\t') {
            return true;
        } else {
            return false;
        }
    }   
    
    private void skipWhitespace() {
        while(isWhitespace(current)) {
            next();
        }
    }
    
    public final Object parse(String text) {
    	pos = 0;
		length = text.length();
    	this.text = text;
    	// The first character is read up front because every step examines current before
    	// advancing; an empty string throws here.
    	current = this.text.charAt(0);
        Object out = parseValue();
    	// Clears the fields so the parser holds no reference to the input between calls.
    	length = 0;
        pos = 0;
    	this.text = null;
    	return out;
    }

	private Object parseValue() {
		skipWhitespace();
        char ch = current;
        // Advancing before the switch means each sub-parser starts on the character after the one
        // that selected it.
        next();
        switch (ch) {
            case '"': token = parseString(); break;
            case '[': token = parseArray(); break;
            case ']': token = ARRAYEND; break;
            case ',': token = COMMA; break;
            case '{': token = parseObject(); break;
            case '}': token = OBJECTEND; break;
            case ':': token = COLON; break;
            // Literal bodies are skipped by count, not compared: after t, three characters are
            // skipped, and after f, four.
            case 't': next(); next(); next(); token = trueValue; break;
            case 'f': next(); next(); next(); next(); token = falseValue; break; 
            case 'n': next(); next(); next(); token = null; break;
            default:
                // Undoes the advance so parseNumber starts on the first digit or the minus sign.
                current = back();
                if (Character.isDigit(current) || current=='-') {
        		token = parseNumber();
                } else {
                    throw new RuntimeException("Unexpected character in JSON input: " + current);
                }
        }
        return token; 
	}
	
	/**
	 * Each pass reads a colon, a value, then a comma or the closing brace, which is detected
	 * through the token field. For {"a":1}: key "a", COLON, value "1" stored, then OBJECTEND ends
	 * the loop; for {}, the key read itself yields OBJECTEND. Members whose value is null are left
	 * out, since Hashtable rejects null values.
	 */
	private Object parseObject() {
        Hashtable ht = new Hashtable();
        Object key = parseValue();
        while(token != OBJECTEND) {
        	parseValue();
            if(token != OBJECTEND) {
                Object value = parseValue();
                if(value != null)
                    ht.put(key, value);
                if(parseValue() == COMMA)
                    key = parseValue();
            }
        }
        return ht;
    }
	
    /**
     * For [1,2]: obj "1" is added, a comma leads to obj "2", the next pass adds "2", and ARRAYEND
     * ends the loop; for [], the first read yields ARRAYEND and nothing is added.
     */
    private Object parseArray() {
        Vector vect = new Vector();
        Object obj = parseValue();
        while(token != ARRAYEND) {
            vect.addElement(obj);
            if(parseValue() == COMMA)
                obj = parseValue();
        }

        return vect;
    }
    
    /**
     * Collects the sign, integer digits, optional fraction and optional exponent, and returns the
     * text unconverted; for example, -1.5e+3 comes back as the String "-1.5e+3".
     */
    private Object parseNumber() {
    	buffer.setLength(0);
    	if (current == '-') appendCurrent();
        readDigits();
        if (current == '.') {
            appendCurrent();
            readDigits();
        }
        if (current == 'e' || current == 'E') {
            appendCurrent();
            if (current == '+' || current == '-') {
                appendCurrent();
            }
            readDigits();
        }
        String num = buffer.toString();
    	buffer.setLength(0);
        return num;
    }

	private int readDigits() {
    	int digits = 0;
        // appendCurrent advances, so the loop stops on the first non-digit and leaves current
        // there for the caller.
        while (Character.isDigit(current)) {
            appendCurrent();
            digits++;
        }
        return digits;
    }
    
    private Object parseString() {
    	buffer.setLength(0);
    	// Starts after the opening quote; an escaped quote is consumed inside the backslash
    	// branch, so only an unescaped quote ends the loop.
    	while (current != '"') {
            if (current == '\\') {
                next();
                if (current == 'u') {
                    appendChar(readUnicodeEscape());
                } else {
                    Object value = escapes.get(new Character(current));
                    if (value != null) {
                        appendChar(((Character)value).charValue());
                    }
                }
            } else {
                appendCurrent();
            }
        }
        // Steps past the closing quote so the caller sees the next character.
        next();
    	String str = buffer.toString();
    	buffer.setLength(0);
        return str;
    }

	private void appendChar(char c) {
        buffer.append(c);
        next();
    }
    
    private void appendCurrent() {
        appendChar(current);
    }

    /**
     * Gathers four hex digits, four bits each; the escape u00e9 gives 0, 0, 14, then 14*16+9 =
     * 233. appendChar then moves past the last digit.
     */
    private char readUnicodeEscape() {
        int unicode = 0;
        for (int i=0; i<4; i++) {
            // A character that is not a hex digit matches no case and leaves unicode unchanged for
            // that position.
            switch (next()) {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    unicode = (unicode << 4) + current - '0';
                    break;
                case 'a': case 'b': case 'c':
                case 'd': case 'e': case 'f':
                    unicode = (unicode << 4) + 10 + current - 'a';
                    break;
                case 'A': case 'B': case 'C':
                case 'D': case 'E': case 'F':
                    unicode = (unicode << 4) + 10 + current - 'A';
                    break;
            }
        }
        return (char) unicode;
    }
}

/*
 * Holds every value of one SIP header field, identified by an int name code, and writes it out as
 * header lines. The value field has three shapes: the shared EMPTY_VALUE for none, the value
 * itself for one, and a ValueList for two or more; size, getValueAt, insertValue, replaceValue and
 * removeValueAt all depend on that shape. Values may be stored as UnparsedValue text and are
 * turned into typed objects lazily by resolveValueAt or removeValueAt through parseValue, which
 * picks a class from the name code. Most methods synchronize on the field.
 */
package sip.header;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import parser.ParseException2;

/**
 * SIPヘッダフィールドを表すクラスです。
 *
 */
public final class HeaderField implements Cloneable {
	/** 値が空であることを示す値です。 */
	private static final EmptyValue EMPTY_VALUE = new EmptyValue();

	/** SIPヘッダの値(単一値または値のリスト)です。 */
	private HeaderValue value = EMPTY_VALUE;

	/** SIPヘッダ名コードです。 */
	private int nameCode;

	public HeaderField(int nameCode) {
		this.nameCode = nameCode;
	}

	public HeaderField(int nameCode, HeaderValue value) {
		this(nameCode);
		this.value = value;
	}

	/**
	 * Resolving each of src's values also replaces src's unparsed entries with parsed ones, and
	 * the same value objects are added here, so both fields share them.
	 */
	public HeaderField(int nameCode, HeaderField src) {
		this(nameCode);
		int size = src.size();
		for (int i = 0; i < size; i++) {
			addValue(src.resolveValueAt(i));
		}
	}

	/**
	 * Returns null when neither switch matches, and returns the UnparsedValue itself for type
	 * 327680. Only ParseException2 is declared; other exceptions, such as NumberFormatException
	 * from NumericHeader, reach the caller unchanged.
	 */
	private synchronized HeaderValue parseValue(UnparsedValue rawValue) throws ParseException2 {
		String str = rawValue.getValue();

		// 名前コードの種別部分で値の形式を判定し、個別のヘッダは名前コードで判定する。
		int type = nameCode & 0xff0000;
		if (type != 65536) {
			switch (type) {
			case 327680:
				return rawValue; // 元の UnparsedValueをセット

			case 131072:
				return new TokenValue(str);

			case 196608:
				return new TokenParamHeader(str);

			case 262144:
				return new ValueWithParams(str);

			case 393216:
			case 458752:
				return new GenericHeader(str);

			case 524288:
				return new NumericHeader(str);

			case 589824:
				return new DeltaParamHeader(str);
			}
		} else {
			switch (nameCode) {
			case 16842771:
				return new CSeq(str);

			case 65589:
			case 65626:
				return new Challenge(str);

			case 65546:
			case 65590:
				return new Credentials(str);

			case 65605:
				return new RetryAfter(str);

			case 100728920:
				return new ViaHeader(str);

			case 67174489:
				return new WarningHeader(str);

			case 65545:
				return new AuthenticationInfo(str);

			case 16842808:
				return new RSeq(str);
			}
		}

		return null;
	}

	/**
	 * With one value the field itself is that value, so index is not used; otherwise the list slot
	 * is overwritten.
	 */
	private synchronized void replaceValue(int index, HeaderValue newValue) {
		if (size() == 1) {
			value = newValue;
		} else {
			((ValueList) value).set(index, newValue);
		}
	}

	/**
	 * 指定された位置にSIPヘッダフィールドを挿入します。
	 * @param idx 位置。(-1 の場合は、末尾に追加。)
	 * @param hval SIPヘッダフィールド。
	 */
	public synchronized void insertValue(int idx, HeaderValue hval) {
		int size = size();

		// With one value, any idx other than -1 puts the new value first; with two or more, any
		// negative idx appends; with none, idx is not used.
		if (idx > size) {
			throw new IndexOutOfBoundsException("Illegal index");
		}

		if (size == 0) {
			value = hval;
		} else if (size == 1) {
			// Going from one value to two switches the shape from a bare value to a ValueList.
			ValueList vals = new ValueList();
			if (idx == -1) { // 末尾に追加。
				vals.add(value);
				vals.add(hval);
			} else { // 先頭に追加。
				vals.add(hval);
				vals.add(value);
			}

			value = vals;
		} else { // 複数値をもつ。
			if (idx < 0) { // 末尾に追加。
				((ValueList) value).add(hval);
			} else { // 指定位置に挿入。
				((ValueList) value).add(idx, hval);
			}
		}
	}

	/**
	 * 複数の同じ名前のSIPヘッダフィールドの最後にヘッダを追加します。
	 * @param hval SIPヘッダフィールド。
	 */
	public void addValue(HeaderValue hval) {
		insertValue(-1, hval);
	}

	/**
	 * Values are copied deeply; a copied EmptyValue still counts as empty because size tests its
	 * type.
	 */
	public synchronized Object clone() {
		try {
			HeaderField newInst = (HeaderField) super.clone();

			synchronized (newInst) {
				newInst.value = (HeaderValue) value.clone();
			}

			return newInst;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public synchronized int size() {
		if (this.value instanceof EmptyValue) {
			return 0;
		} else if (!(this.value instanceof ValueList)) {
			return 1;
		}

		return ((ValueList) value).size();
	}

	public synchronized HeaderValue getValueAt(int index) {
		int size = size();

		if (index >= size) {
			throw new IndexOutOfBoundsException("Illegal index");
		}

		if (size == 1) {
			return (HeaderValue) value;
		} else {
			return ((ValueList) value).get(index);
		}
	}

	public Integer getNameCode() {
		return nameCode;
	}

	/**
	 * An UnparsedValue is parsed on first access and written back in place, so later calls return
	 * the same object; text that throws ParseException2 is kept as a TokenValue holding the raw
	 * string.
	 */
	public synchronized HeaderValue resolveValueAt(int index) {
		HeaderValue headerValue = getValueAt(index);
		if (headerValue instanceof UnparsedValue) {
			UnparsedValue unpasredValue = (UnparsedValue) headerValue;
			try {
				headerValue = parseValue(unpasredValue);
			} catch (ParseException2 e) {
				headerValue = new TokenValue(unpasredValue.getValue());
			}

			replaceValue(index, headerValue);
		}

		return headerValue;
	}

	public synchronized boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * このフィールド値の内容をもった methodset を生成します。
	 *
	 * @return methodset
	 */
	public synchronized IdSetHeader toMethodSet() throws ParseException2 {
		// Only one name code is accepted. Each value is passed to addCodeByName as its toString
		// text, so unparsed values contribute their raw text.
		if (nameCode != 201457671) {
			throw new ParseException2("can't create MethodSet for " + HeaderTable.nameOf(nameCode));
		}

		IdSetHeader methodSet = new IdSetHeader();

		int size = size();
		if (size == 0) {
			// nop
		} else if (size == 1) {
			methodSet.addCodeByName(value.toString());
		} else {
			for (HeaderValue v : (ValueList) value) {
				methodSet.addCodeByName(v.toString());
			}
		}

		return methodSet;
	}

	/**
	 * このフィールド値の内容をもった optionset を生成します。
	 *
	 * @return optionset
	 */
	public synchronized TokenListHeader toOptionTagSet() throws ParseException2 {
		// Works like toMethodSet but accepts four name codes and adds each value's text as a
		// token.
		if (nameCode != 201457719 && nameCode != 201457730 && nameCode != 235012178 && nameCode != 201457750) {
			throw new ParseException2("can't create OptionTagSet for " + HeaderTable.nameOf(nameCode));
		}

		TokenListHeader optionTagSet = new TokenListHeader();

		int size = size();
		if (size == 0) {
			// nop
		} else if (size == 1) {
			optionTagSet.addToken(value.toString());
		} else {
			for (HeaderValue v : (ValueList) value) {
				optionTagSet.addToken(v.toString());
			}
		}

		return optionTagSet;
	}

	/**
	 * 指定された位置にあるフィールド値を取り除きます。
	 * @param index フィールド値を取り除く位置
	 * @return 取り除いたフィールド値。
	 */
	public synchronized HeaderValue removeValueAt(int index) {
		int size = size();

		if (index >= size) {
			throw new IndexOutOfBoundsException("Illegal index");
		}

		HeaderValue ret;
		if (size == 1) {
			ret = value;
			value = EMPTY_VALUE;
		} else {
			ret = ((ValueList) value).remove(index);
			// With two values, the remaining one is taken out of the list to keep the invariant in
			// size.
			if (size == 2) {
				value = ((ValueList) value).remove(0);
			}
		}

		// The removed value is parsed for the caller but is not stored anywhere, since it has left
		// the field.
		if (ret != null && ret instanceof UnparsedValue) {
			UnparsedValue raw = (UnparsedValue) ret;

			try {
				ret = parseValue(raw);
			} catch (ParseException2 e) {
				ret = new TokenValue(raw.getValue());
			}
		}

		return ret;
	}

	/**
	 * このフィールド値の値を逆順にします。
	 */
	public synchronized void reverse() {
		int size = size();
		if (size <= 1) {
			return;
		}

		// Fills a new list back to front, so [a, b, c] becomes [c, b, a]; the old list is then
		// cleared, so anyone still holding it sees it empty.
		ValueList newVal = new ValueList();
		for (int i = 0; i < size; i++) {
			newVal.add(((ValueList) value).get(size - 1 - i));
		}

		((ValueList) value).clear();
		value = newVal;
	}

	/**
	 * An empty field writes "Name: " with no value. With several values, names that
	 * HeaderTable.isMultiValued accepts are joined on one line, as in "Name: a, b", and other
	 * names repeat the whole line once for each value.
	 */
	public synchronized void writeTo(Writer writer) throws IOException {
		int size = size();
		if (size == 0) {
			writer.write(HeaderTable.nameOf(nameCode));
			writer.write(": ");
			writer.write("\r\n");
		} else if (size == 1) {
			writer.write(HeaderTable.nameOf(nameCode));
			writer.write(": ");
			writer.write(value.toString());
			writer.write("\r\n");
		} else {
			if (HeaderTable.isMultiValued(nameCode)) { // カンマ区切り
				writer.write(HeaderTable.nameOf(nameCode));
				writer.write(": ");
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						writer.write(", ");
					}

					writer.write(((ValueList) value).get(i).toString());
				}
				writer.write("\r\n");
			} else { // SIP Header が重複
				for (int i = 0; i < size; i++) {
					writer.write(HeaderTable.nameOf(nameCode));
					writer.write(": ");
					writer.write(((ValueList) value).get(i).toString());
					writer.write("\r\n");
				}
			}
		}
	}

	/**
	 * Marks a field with no values; size recognizes it by type, not by identity.
	 */
	private static class EmptyValue extends HeaderValueBase {
	}

	/**
	 * ArrayList.clone copies the backing array, so clearing the copy leaves this list intact
	 * before each element's clone is added.
	 */
	private static class ValueList extends ArrayList<HeaderValue> implements HeaderValue {
		public Object clone() {
			ValueList newInst = (ValueList) super.clone();

			newInst.clear();

			Iterator<HeaderValue> ite = this.iterator();
			while (ite.hasNext()) {
				newInst.add((HeaderValue) ite.next().clone());
			}

			return newInst;
		}
	}
}

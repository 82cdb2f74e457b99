package ru.caldenor.zxreader.ZXBookReader;

import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

/// <summary>
/// Разбивка параграфа на линии
/// </summary>
abstract class ZXParagraphRenderer {

	/// <summary>
	/// Поток, в котором происходит фоновая обработка
	/// </summary>
	private static Thread iRenderParagraphThread;
	/**
	 * Dashes: a line may break after them, but not before them.
	 */
	public static String AllDephys = "-\u2013\u2014\u2015"; // черточки и тире
	public static String AllApostrophOrQuotes = "'\u2019\u20bc\"\u00ab\u00bb\u201e\u201c\u201d"; // все кавычки и апстр.

	/**
	 * One shared background result, guarded by its own monitor.
	 */
	private static ZXParagraphThreaded iThreadedParagraph = new ZXParagraphThreaded();

	/// <summary>
	/// Разбить параграф на линии - в "foreground" режиме
	/// </summary>
	/// <param name="aAdapter"></param>
	/// <param name="aSection"></param>
	/// <param name="aOffset"></param>
	/// <param name="aSize"></param>
	/// <returns></returns>
	public static ZXParagraph RenderParagraphE(ZXIBookFileParser aAdapter, ZXSection aSection,
			int aOffset, ZXSize aSize) throws Exception {
		return _RenderParagraphE(aAdapter, aSection, aOffset, aSize, true);
	}

	/// <summary>
	/// Разбить параграф на линии
	/// </summary>
	/// <param name="aAdapter"></param>
	/// <param name="aSection"></param>
	/// <param name="aOffset"></param>
	/// <param name="aSize"></param>
	/// <param name="aUseThreadedParagraph">True - использовать готовый результат фонового потока</param>
	/// <returns></returns>
	private static ZXParagraph _RenderParagraphE(ZXIBookFileParser aAdapter, ZXSection aSection, 
			int aOffset, ZXSize aSize, boolean aUseThreadedParagraph) throws Exception {

		ZXParagraph par;
		ZXIBookFileParser.ZXLSDParagraph lsdPar;
		ZXIBookFileParser.ZXLSDFragment f;
		ArrayList<ZXToken> tokens;
		ZXCharArray txt;

		// если готов ответ фонового потока - используем ответ
		if (aUseThreadedParagraph) {
			// Wait for the background run before reading its result. Its stored exception is
			// rethrown only if that run was for the same offset and size.
			ZXUtils.WaitThread(ZXParagraphRenderer.iRenderParagraphThread);
			synchronized (ZXParagraphRenderer.iThreadedParagraph) {
				if ((ZXParagraphRenderer.iThreadedParagraph.Exception != null)
						&& (ZXParagraphRenderer.iThreadedParagraph.Adapter == aAdapter)
						&& (ZXParagraphRenderer.iThreadedParagraph.SectionIndex == aSection.Index)
						&& (ZXParagraphRenderer.iThreadedParagraph.Offset == aOffset)
						&& (ZXParagraphRenderer.iThreadedParagraph.Size.Width == aSize.Width)
						&& (ZXParagraphRenderer.iThreadedParagraph.Size.Height == aSize.Height)) {
					throw ZXParagraphRenderer.iThreadedParagraph.Exception;
				} else if ((ZXParagraphRenderer.iThreadedParagraph.Paragraph != null)
						&& (ZXParagraphRenderer.iThreadedParagraph.IsValid(aAdapter,
								aSection.Index, aSize, aOffset))) {
					// The shared object itself is returned, and the background slot keeps a
					// reference to it.
					par = ZXParagraphRenderer.iThreadedParagraph.Paragraph;
					return par; // <== result
				}
			}
		}

		// очередной параграф
		int indexLsdPar = aAdapter.ParagraphIndexByVOffsetE(aOffset, aSection.Index);
		// -1 means no paragraph at this offset.
		if (indexLsdPar == -1) {
			throw new Exception("_ParseParagraphE: paragraph not found");
		}
		lsdPar = aAdapter.GetParagraphE(indexLsdPar);

		// получить массив токенов
		tokens = new ArrayList<ZXToken>(20);
		par = new ZXParagraph(lsdPar, aSize.Width);
		boolean allowHyphen = ZXApp.Config().StyleHyphen(par.Style);

		// Bit 2 marks an empty paragraph, which gets one token without text.
		if ((par.Properties & 2) != 0) {
			// пустой параграф
			ZXToken token = new ZXToken(par, null);
			tokens.add(token);
		} else {
			// все остальные параграфы
			ZXIBookFileParser.ZXLSDFragment tPrevFr = null;
			int firstOffset = lsdPar.VOffset;
			for (int ifr = lsdPar.FirstFragment; ifr <= lsdPar.LastFragment; ifr++) {
				// The offset advances before the paragraph check, so fragments of another
				// paragraph still shift the offsets of the following ones.
				if (tPrevFr != null) { // длина фрагмента сдвигает начало
					// следующего фрагмента
					firstOffset += tPrevFr.VLength;
				}
				f = aAdapter.GetFragmentE(ifr);
				tPrevFr = f;
				if (f.Paragraph != indexLsdPar) {
					continue;
				}
				// Such a fragment occupies one space character in the text. Its single token
				// covers the fragment's whole offset range, firstOffset to firstOffset+VLength-1.
				if (f.IsProperty(1)) {
					// добавляем фейковый токен
					par.Text.Val[par.Text.Length] = ' ';
					ZXToken token = new ZXToken(aAdapter, f.Target, f.Properties,
							par, firstOffset, 
							f.VLength + firstOffset - 1, 
							par.Text.Length, 
							par.Text.Length, aSize);
					par.Text.Length++;
					tokens.add(token);
				} else if (f.IsProperty(128)) {
					// добавляем фейковые Token+CR+LF
					par.Text.Val[par.Text.Length] = (char) 13;
					par.Text.Val[par.Text.Length + 1] = (char) 10;
					// Needs at least one earlier token; as the first fragment, get(-1) throws
					// IndexOutOfBoundsException. The token takes two characters, CR and LF.
					ZXToken token = new ZXToken(par, tokens.get(tokens.size() - 1));
					token.FirstSymbol = par.Text.Length;
					token.LastSymbol = par.Text.Length + 1;
					par.Text.Length += 2;
					tokens.add(token);
				} else {
					txt = aAdapter.GetTextE(f, (byte) 0);

					// загнать символы в par.Text
					System.arraycopy(txt.Val, 0, par.Text.Val, par.Text.Length, txt.Length);

					// режем txt.Text на токены
					TextToTokensE(aAdapter, par, f.Target, f.Properties, firstOffset,
							par.Text.Length, f.VLength, txt, aSize, tokens);

					// продолжение par.Text
					par.Text.Length += txt.Length;
				}
			}
		}

		// объединяем токены в линии
		FormatParagraphE(par, tokens, allowHyphen, aSize.Width, aSection.LSD.VLength);

		return par;
	}

	/// <summary>
	/// Разбить фрагмент на токены
	/// </summary>
	/// <param name="aAdapter"></param>
	/// <param name="aPar"></param>
	/// <param name="aTarget"></param>
	/// <param name="aProperties"></param>
	/// <param name="aOffset"></param>
	/// <param name="aSymbolPosInParagraph"></param>
	/// <param name="aVLength"></param>
	/// <param name="aFragmentText"></param>
	/// <param name="aSize"></param>
	/// <param name="aOutTokens"></param>
	public static void TextToTokensE(ZXIBookFileParser aAdapter, ZXParagraph aPar,
			int aTarget, int aProperties, int aOffset, int aSymbolPosInParagraph, int aVLength,  
			ZXCharArray aFragmentText, ZXSize aSize, ArrayList<ZXToken> aOutTokens) {
		int tFirstOffset = aOffset;
		int tEndOffset;
		int startPos = 0;
		while (startPos < aFragmentText.Length) {
			// true - текущий кусок из непробельных символов, ищем ближайший пробел
			boolean findSpaces = aFragmentText.Val[startPos] != ' ';
			int endPos = 0;
			for (endPos = startPos; endPos < aFragmentText.Length; endPos++) {
				if ((aFragmentText.Val[endPos] == ' ') == findSpaces) {
					break;
				}
			}
			if (endPos < aFragmentText.Length) {
				tEndOffset = tFirstOffset + endPos - startPos - 1;
			} else {
				// The last run ends at the fragment's virtual end, so any difference between text
				// length and VLength falls into it. Example: "ab  cd" at offset 100 with VLength 6
				// gives 100-101, 102-103, 104-105.
				tEndOffset = aOffset + aVLength - 1;
			}

			// Non-space runs always get a new token. A space run directly after a space token,
			// type 4, possibly from the previous fragment, is merged into it.
			if (findSpaces || aOutTokens.size() <= 0
					|| aOutTokens.get(aOutTokens.size() - 1).Type != 4) {
				// простой случай - новый токен
				ZXToken token = new ZXToken(aAdapter, aTarget, aProperties, aPar, tFirstOffset,
						tEndOffset, aSymbolPosInParagraph + startPos, aSymbolPosInParagraph + endPos
								- 1, aSize);
				aOutTokens.add(token);
			} else {
				// объединяем пробелы с предыдущим пробельным токеном
				ZXToken token = aOutTokens.get(aOutTokens.size() - 1);
				token.LastOffset = tEndOffset;
				token.LastSymbol = aSymbolPosInParagraph + endPos - 1;
			}

			startPos = endPos;
			tFirstOffset = tEndOffset + 1;
		}
	}

	/// <summary>
	/// Выстроить текст в линии
	/// </summary>
	public static void FormatParagraphE(ZXParagraph par, ArrayList<ZXToken> tokens,
			boolean allowHyphen, int aWidth, int aSectionVLength) throws Exception {
		// типы символов, чтобы потом резать на слоги
		// -1 == неизвестный, 0 == спецсимвол
		// 1 == пробел, 2 == цифра, 3 == согласная, 4 == гласная
		par.SymbolTypes = new byte[par.Text.Length];
		int i;
		for (i = 0; i < par.Text.Length; i++) {
			// Lower-casing first means only lower-case vowels need to be listed. The listed
			// letters are vowels (4), other letters consonants (3).
			char ch = Character.toLowerCase(par.Text.Val[i]);
			int type = Character.getType(ch);
			if (ch == ' ') {
				par.SymbolTypes[i] = 1;
			} else if (Character.isDigit(ch)) {
				par.SymbolTypes[i] = 2;
			} else if (type == Character.OTHER_PUNCTUATION || type == Character.START_PUNCTUATION
					|| type == Character.END_PUNCTUATION || type == Character.MATH_SYMBOL
					|| type == Character.CURRENCY_SYMBOL || type == Character.DASH_PUNCTUATION
					|| type == Character.MODIFIER_SYMBOL || type == Character.CONNECTOR_PUNCTUATION
					|| type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION) {
				par.SymbolTypes[i] = 0;
			} else if (Character.isLetter(ch)) {
				par.SymbolTypes[i] = ("\u0430\u0435\u0451\u0438\u0435\u0443\u044e\u044d\u043e\u044f\u044b\u0439aeyuio".indexOf(ch) != -1) ? (byte) 4
						: (byte) 3;
			} else {
				par.SymbolTypes[i] = (byte) -1;
			}
		}

		int indexTokenBeginLine = 0;
		boolean needParagraph = true;
		ZXLine line = null;
		boolean isEOP = false;
		while (!isEOP) {
			if (line == null) {
				line = new ZXLine(par);
			}
			// Starts one before the line's first token because the loop increments first.
			int indexCurrentToken = indexTokenBeginLine - 1;
			// Width reserved by the line itself counts against aWidth.
			int lineOffsets = line.Offsets();
			int lineWidth = 0;
			boolean isEOL = false;
			while (!isEOL) {
				indexCurrentToken++;
				// All remaining tokens fit, so they form the last line. An empty line is never
				// added.
				if (indexCurrentToken == tokens.size()) {
					// Последняя линия параграфа
					for (i = indexTokenBeginLine; i < tokens.size(); i++) {
						line.Add(tokens.get(i));
					}
					if (line.Tokens.size() != 0) {
						par.Lines.add(line);
					}
					line = null;
					isEOP = true;
					break;
				}
				ZXToken token = tokens.get(indexCurrentToken);

				// стоп символ - сделать линию которая состоит из него
				if (token.Type == 1) {
					for (i = indexTokenBeginLine; i < indexCurrentToken; i++) {
						line.Add(tokens.get(i));
					}
					if (line.Tokens.size() != 0) {
						par.Lines.add(line);
					}
					line = new ZXLine(par);
					line.Add(token);
					par.Lines.add(line);
					line = null;
					indexTokenBeginLine = indexCurrentToken + 1;
					break;
				}

				// классический конец линии :-)
				if (token.Type == 3) {
					// добавить текущий токен и завершаем линию
					for (i = indexTokenBeginLine; i <= indexCurrentToken; i++) {
						line.Add(tokens.get(i));
					}
					if (line.Tokens.size() != 0) {
						par.Lines.add(line);
					}
					line = null;
					indexTokenBeginLine = indexCurrentToken + 1;
					break; // <=== end of line
				}

				// пробел в конце параграфа - завершаем параграф
				if (token.Type == 4 && indexCurrentToken == tokens.size() - 1) {
					for (i = indexTokenBeginLine; i <= indexCurrentToken; i++) {
						line.Add(tokens.get(i));
					}
					if (line.Tokens.size() != 0) {
						par.Lines.add(line);
					}
					line = null;
					isEOP = true;
					break;
				}

				// Если у стиля абзаца есть свои настройки -
				// отрезаем первый символ первого токена
				// и добавляем ему inline стиль абзаца
				if ((par.Type == 5 
						|| par.Type == 1)
						&& (par.Lines.size() == 0) && (token.Type != 4)
						&& (needParagraph) && ZXParagraphRenderer._IsParagraphHasOwnSettings()) {
					needParagraph = false;
					if ((token.Type == 2)
							&& (Character.isLetter(par.Text.Val[token.FirstSymbol]))) {
						// только для буквы
						int i1 = token.Styles == null ? 0 : token.Styles.length;
						byte[] styles = new byte[i1 + 1];
						styles[0] = (byte) 7;
						if (token.Styles != null) {
							System.arraycopy(token.Styles, 0, styles, 1, styles.length - 1);
						}
						ZXToken tRight = token.Cut(0, par, styles);
						if (tRight != null) {
							tokens.add(indexCurrentToken + 1, tRight);
						}
					}
				}

				// хватает ли места под токен
				// пробел в начале линии не учитываем
				if ((lineOffsets + lineWidth + token.Width()) <= aWidth) {
					// A space at line start takes no width.
					if ((token.Type != 4) || (lineWidth != 0)) {
						lineWidth += token.Width();
					}
					continue; // <=== добавим этот токен и пойдем дальше
				}

				// токен не помещается в линию
				int indexGoodSymbol;
				if (token.Type != 4) {
					// ищем последний символ,
					// который еще помещается в линию
					int remainWidth = aWidth - (lineOffsets + lineWidth);
					indexGoodSymbol = token.FirstSymbol - 1;
					token.Font.BeginMeasuring();
					for (i = token.FirstSymbol; i < token.LastSymbol; i++) {
						int w = token.Font.TextWidth(par.Text.Val, i, 1);
						// The first symbol of a token that starts the line is always accepted even
						// if wider than the line, so every line takes at least one symbol and the
						// outer loop cannot stall. The loop stops before LastSymbol, so at most
						// LastSymbol-1 is kept.
						if ((w <= remainWidth) || ((i == token.FirstSymbol) && (lineWidth == 0))) {
							indexGoodSymbol = i;
							remainWidth -= w;
							if (remainWidth < 0) {
								remainWidth = 0;
							}
						} else {
							break;
						}
					}
				} else {
					// если это пробел - то все остальное
					indexGoodSymbol = token.LastSymbol;
				}

				// кандидаты на разрыв
				String canCutAfter = ".,:;>)]}\u2026!?|\u00bb+*\\/";
				canCutAfter = canCutAfter + ZXParagraphRenderer.AllDephys; // черточки и тире
				canCutAfter = canCutAfter + '\u201d'; // закрывающая кавычка
				String canCutBefore = "<([{\u00ab";
				canCutBefore = canCutBefore + '\u201c'; // открывающая кавычка
				String cantCutBefore = "\u044c\u044a\u044b\u0439"; // ь, ъ, ы, й не отрываем
				cantCutBefore = cantCutBefore + ZXParagraphRenderer.AllDephys; // черточки тоже

				boolean needHyphen;
				int indexForceCut = -1; // первое место, где можно рвать принудительно
				needHyphen = false;
				int indexFirstSymbol = tokens.get(indexTokenBeginLine).FirstSymbol;
				int indexSymbol;
				// Scan leftwards from the last fitting symbol to the line's first symbol, looking
				// for a break after indexSymbol.
				for (indexSymbol = indexGoodSymbol; indexSymbol >= indexFirstSymbol; indexSymbol--) {
					char symbol = Character.toLowerCase(par.Text.Val[indexSymbol]);
					char symbolNext;
					char symbolPrev;
					char symbolNextNext;
					byte symbolType;
					byte symbolPrevType;
					byte symbolNextType;
					byte symbolNextNextType;
					symbolType = par.SymbolTypes[indexSymbol];
					boolean symbolCanCutAfter = canCutAfter.indexOf(symbol) != -1;
					boolean symbolCanCutBefore = canCutBefore.indexOf(symbol) != -1;
					symbolNext = Character.toLowerCase(par.Text.Val[indexSymbol + 1]);
					symbolNextType = par.SymbolTypes[indexSymbol + 1];
					boolean symbolNextCanCutAfter = canCutAfter.indexOf(symbolNext) != -1;
					boolean symbolNextCanCutBefore = canCutBefore.indexOf(symbolNext) != -1;
					symbolNextNext = indexSymbol + 2 >= par.Text.Length ? ' ' : Character.toLowerCase(par.Text.Val[indexSymbol + 2]);
					symbolNextNextType = (byte) -1;

					int indexPrevSymbol = -1;
					if (symbolType == 1) { // простой пробел
						for (i = indexSymbol - 1; i >= indexFirstSymbol; i--) {
							if (par.SymbolTypes[i] != 1) {
								indexPrevSymbol = i;
								break;
							}
						}
					} else {
						indexPrevSymbol = indexSymbol - 1;
					}
					symbolPrev = indexPrevSymbol == -1 ? ' ' : Character.toLowerCase(par.Text.Val[indexPrevSymbol]);
					symbolPrevType = indexPrevSymbol == -1 ? (byte) -1 : par.SymbolTypes[indexPrevSymbol];
					boolean symbolPrevCanCutBefore = canCutBefore.indexOf(symbolPrev) != -1;

					// первое место которое можно рвать - пробел или спецсимвол
					if ((indexForceCut == -1)
							&& ((symbolType == 1) || (symbolType == 0) || (symbolNextType == 0))) {
						indexForceCut = indexSymbol;
					}

					// A break after indexSymbol is rejected when it would split a quote or
					// apostrophe from an adjacent letter or digit, when the next symbol must not
					// start a line, is a cut-after mark or is a space, or when this symbol opens a
					// bracket or quote. The scan then moves one symbol left.
					if (((ZXParagraphRenderer.AllApostrophOrQuotes.indexOf(symbol) == -1) || ((symbolNextType < 3) && (symbolNextType != 2)))
							&& (((symbolType < 3) && (symbolType != 2)) || (ZXParagraphRenderer.AllApostrophOrQuotes.indexOf(symbolNext) == -1))
							&& (cantCutBefore.indexOf(Character.toLowerCase(symbolNext)) == -1)
							&& (!symbolNextCanCutAfter) && (!symbolCanCutBefore)
							&& (symbolNextType != 1)) {
						// обычные случаи
						// если индекс на пробеле - разрываем на нем
						if (symbolType == 1) {
							if ((!symbolNextCanCutAfter) && (!symbolPrevCanCutBefore)
									&& (indexSymbol != indexFirstSymbol)) {
								break;
							}
						} else {
							// разрываем после знаков препинания и спецсимволов
							if ((symbolCanCutAfter) || (symbolNextCanCutBefore)
									|| (symbolType == 0) || (symbolNextType == 0)) {
								break;
							}
							// ставим дефис по правилам переноса
							if (allowHyphen) {
								// The hyphen token is added after the left part on the same line,
								// so the last fitting symbol leaves it no width. The length check
								// keeps indexSymbol+2 inside the text.
								if ((indexSymbol != indexGoodSymbol)
										&& (indexSymbol != indexFirstSymbol)
										&& (par.Text.Length - indexSymbol) > 2) {
									symbolNextNextType = par.SymbolTypes[indexSymbol + 2];
									// вокруг места разрыва только буквы и цифры
									if ((symbolType >= 2) && (symbolPrevType >= 2)
											&& (symbolNextType >= 2) 
											&& (symbolNextNextType >= 2) 
											&& (symbolNextNextType >= 2)) {
										boolean inLeftExistVowel = false;
										boolean inLeftExistNotVowel = false;
										boolean inRightExistVowel = false;
										boolean inRightExistNotVowel = false;

										byte type;
										// Collect vowels and consonants of the word part left of
										// the break, up to the line start and stopping at a space,
										// special or unknown symbol. The next loop does the same
										// to the right, up to indexGoodSymbol.
										for (i = indexSymbol - 1; i >= indexFirstSymbol; i--) {
											type = par.SymbolTypes[i];
											if (type < 2)
												break;
											if (type == 4)
												inLeftExistVowel = true;
											if (type == 3)
												inLeftExistNotVowel = true;
										}
										for (i = indexSymbol + 1; i <= indexGoodSymbol; i++) {
											type = par.SymbolTypes[i];
											if (type < 2)
												break;
											if (type == 4)
												inRightExistVowel = true;
											if (type == 3)
												inRightExistNotVowel = true;
										}
										if ((symbolType < 2) && inLeftExistVowel && inRightExistVowel) {
											needHyphen = true;
											break;
										}
										if (symbolType == 2) {
											// числа режем после последней цифры
											if (symbolNextType != 2) {
												needHyphen = true;
												break;
											}
										} else {
											// не рвать перед и после "хэ"
											if (((symbolPrev == '\u0445') && (symbol == '\u044d'))
													|| ((symbolNext == '\u0445') && (symbolNextNext == '\u044d'))) {
												// Skipping this position keeps the scan moving left
												// to the next candidate.
												continue;
											}
											// разрыв внутри "хэ"
											if (symbol == '\u0445' && symbolNext == '\u044d') {
												needHyphen = true;
												break;
											}
											// не отрывать одну букву в начале
											if ((indexSymbol - indexFirstSymbol == 1)
													&& ((symbolType < 3) || (symbolPrevType < 3) || (symbolType == symbolPrevType))) {
												continue;
											}
											// дальше не буква, а слева есть гласная
											if ((symbolNextType < 3)
													&& (inLeftExistVowel)) {
												needHyphen = true;
												break;
											}
											// согласная - согласная
											if ((symbolType == 3)
													&& (symbolNextType == 3)
													&& (inLeftExistVowel)
													&& (inRightExistVowel)) {
												needHyphen = true;
												break;
											}
											// гласная - гласная
											if ((symbolType == 4)
													&& (symbolNextType == 4)
													&& (inLeftExistNotVowel)
													&& (inRightExistNotVowel)) {
												needHyphen = true;
												break;
											}
											// гласная - согласная гласная
											if ((symbolType == 4)
													&& (symbolNextType == 3)
													&& (symbolNextNextType == 4)
													&& (inLeftExistNotVowel)) {
												needHyphen = true;
												break;
											}
											// в слове нет ни одной согласной
											if (par.SymbolTypes.length > 5 && !inLeftExistNotVowel && !inRightExistNotVowel
													&& symbolType == 4 && symbolNextType == 4) {
												needHyphen = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}

				// подходящего места не нашли - режем принудительно
				if (indexSymbol == (indexFirstSymbol - 1)) {
					indexSymbol = indexForceCut;
					if (indexSymbol == -1)
						indexSymbol = indexGoodSymbol;
				}

				// Находим токен, который нужно разделить
				token = null;
				// Locate the token holding the break. indexCurrentToken moves back to it, so
				// tokens after it are laid out again on the next line.
				for (i = indexTokenBeginLine; i <= indexCurrentToken; i++) {
					token = tokens.get(i);
					if ((token.FirstSymbol <= indexSymbol) && (indexSymbol <= token.LastSymbol)) {
						indexCurrentToken = i;
						break;
					}
				}
				ZXToken left = token;
				ZXToken hyphen = null;
				ZXToken right = null;
				// Cut only inside a token. Example: FirstSymbol 10 and break at 13 gives Cut(3). A
				// break on the token's last symbol keeps it whole.
				if (left.LastSymbol != indexSymbol) {
					// но только если это не конец токена
					right = left.Cut(indexSymbol - token.FirstSymbol, par, left.Styles);
				}
				if (needHyphen) {
					hyphen = ZXToken.CreateHyphen(par, left);
				}

				// добавить токены включая left
				for (i = indexTokenBeginLine; i <= indexCurrentToken; i++) {
					line.Add(tokens.get(i));
				}
				if (hyphen != null) {
					line.Add(hyphen);
				}
				if (line.Tokens.size() != 0) {
					par.Lines.add(line);
				}

				// закончить линию
				line = null;

				// продолжить со смещением (если есть в left)
				if (right != null) {
					// остаток токена начинает следующую линию
					tokens.set(indexCurrentToken, right);
					indexTokenBeginLine = indexCurrentToken;
				} else {
					indexTokenBeginLine = indexCurrentToken + 1;
				}

				isEOL = true;
			}
		}

		// завершаем все линии
		for (ZXLine l : par.Lines) {
			// Lines are finished only after all are built, using the final width and the section
			// length.
			l.Finish(aWidth, aSectionVLength);
		}
	}

	/// <summary>
	/// Есть ли у inline стиля абзаца свои настройки
	/// </summary>
	/// <returns>True, если хотя бы одна настройка задана</returns>
	private static boolean _IsParagraphHasOwnSettings() {
		boolean ret = false;
		// All settings of inline style 7 are queried; any one set is enough, and the light-profile
		// color counts too.
		ZXIConfigProvider cfg = ZXApp.Config();
		ZXBool hasOwnVal = new ZXBool(false);
		String styleName = cfg.CurrentStyleName();
		cfg.StyleBold(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleItalic(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleUnderline(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleShadow(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleFontName(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleFontSizeDPIOrPercent(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleSup(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleFontWidth(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleFontExtraWeight(styleName, (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		cfg.StyleColor(cfg.CurrentLightProfileName(), (byte) 7, hasOwnVal);
		if (hasOwnVal.Val)
			ret = true;
		return ret;
	};

	/// <summary>
	/// Вспомогательный код для отладки - вывод параграфов в файл
	/// </summary>
	/// <param name="par">Параграф</param>
	private static void _WriteParagraphParse(ZXParagraph par) {
		try {
			String filename = ZXParagraphRenderer.WriteParagraphParseDirE() + "parParse" + par.FirstOffset;
			Log.d("ZX", "_WriteParagraphParse to " + filename);
			OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);
			ZXLine line;
			ZXToken t;
			String buf16 = "";
			int maxLength = 50000;
			String buf = String.format("\t\t### paragraph -- first=%d -- last=%d -- type=%d\r\n", 
					par.FirstOffset, par.LastOffset, par.Type);
			// Text is buffered and written when the next piece would exceed 50000 characters; a
			// single larger piece is still appended whole.
			if (buf16.length() + buf.length() > maxLength) {
				file.write(buf16.getBytes("UTF-8"));
				buf16 = "";
			}
			buf16 += buf;
			for (int iline = 0; iline < par.Lines.size(); iline++) {
				line = par.Lines.get(iline);
				buf = String.format("\t\t\t\t### line %d -- first=%d -- last=%d -- \r\n", 
						iline, line.FirstOffset, line.LastOffset);
				if (buf16.length() + buf.length() > maxLength) {
					file.write(buf16.getBytes("UTF-8"));
					buf16 = "";
				}
				buf16 += buf;
				for (int it = 0; it < line.Tokens.size(); it++) {
					t = line.Tokens.get(it);
					buf = String.format("\t\t\t\t\t\t\t\t### token %d -- firstOffset=%d -- lastOffset=%d"
							+ " -- firstSymbol=%d -- lastSymbol=%d -- rc=%d,%d-%d,%d\r\n",
							it, t.FirstOffset, t.LastOffset, t.FirstSymbol, t.LastSymbol,
							t.Rect.left, t.Rect.top, t.Rect.right, t.Rect.bottom);
					if (buf16.length() + buf.length() > maxLength) {
						file.write(buf16.getBytes("UTF-8"));
						buf16 = "";
					}
					buf16 += buf;
					// Tokens with FirstSymbol -1 have no text to print.
					if (t.FirstSymbol != -1) {
						String buf1 = new String(par.Text.Val, t.FirstSymbol, 
								(t.LastSymbol - t.FirstSymbol + 1));
						if (buf16.length() + buf1.length() > maxLength) {
							file.write(buf16.getBytes("UTF-8"));
							buf16 = "";
						}
						buf16 += buf1 + "\r\n";
					}
				}
			}
			if (buf16.length() != 0)
				file.write(buf16.getBytes("UTF-8"));
			file.close();
		} catch (Exception ex) {
			ZXDebugs.Log(ex.toString());
		}
	};

	/// <summary>
	/// Получить папку, в которую пишем парсинг параграфа
	/// </summary>
	/// <returns></returns>
	public static String WriteParagraphParseDirE() throws Exception {
		String ret = ZXApp.Config().SDCard() + "ParagraphParse/";
		ZXFileUtils.CreateDirE(ret);
		return ret;
	}

	/// <summary>
	/// Очистка ThreadedParagraph
	/// </summary>
	public static void ClearParagraphThreaded() {
		// Waiting keeps Clear from running while a render is still filling the slot.
		ZXUtils.WaitThread(ZXParagraphRenderer.iRenderParagraphThread);
		synchronized (ZXParagraphRenderer.iThreadedParagraph) {
			ZXParagraphRenderer.iThreadedParagraph.Clear();
		}
	}

	/// <summary>
	/// Установка фонового параграфа (обрабатываемого в потоке) на указанный оффсет 
	/// </summary>
	/// <param name="aAdapter"></param>
	/// <param name="aSection"></param>
	/// <param name="aOffset"></param>
	/// <param name="aSize"></param>
	public static void RenderParagraphThreadedE(final ZXIBookFileParser aAdapter, 
			final ZXSection aSection, 
			final int aOffset, final ZXSize aSize) {
		// Waiting first means at most one background render runs at a time.
		ZXUtils.WaitThread(ZXParagraphRenderer.iRenderParagraphThread);
		synchronized (ZXParagraphRenderer.iThreadedParagraph) {
			// если текущий элемент и есть - ничего не делаем
			if (ZXParagraphRenderer.iThreadedParagraph.IsValid(
					aAdapter, aSection.Index, aSize, aOffset)) {
				return;
			}
		}

		ZXParagraphRenderer.iRenderParagraphThread = new Thread() {
			@Override
			public void run() {
				synchronized (ZXParagraphRenderer.iThreadedParagraph) {
					try {
						// The key fields are set before rendering, so after a failure they still
						// name the failed request while Paragraph stays null and Exception is set.
						ZXParagraphRenderer.iThreadedParagraph.Adapter = aAdapter;
						ZXParagraphRenderer.iThreadedParagraph.Exception = null;
						ZXParagraphRenderer.iThreadedParagraph.Offset = aOffset;
						ZXParagraphRenderer.iThreadedParagraph.Paragraph = null;
						ZXParagraphRenderer.iThreadedParagraph.SectionIndex = aSection.Index;
						ZXParagraphRenderer.iThreadedParagraph.Size = aSize;
						// false is passed so the background thread does not wait on itself through
						// iRenderParagraphThread.
						ZXParagraphRenderer.iThreadedParagraph.Paragraph =
								 ZXParagraphRenderer._RenderParagraphE(aAdapter, 
										 aSection, aOffset, aSize, false);
					} catch (Exception ex) {
						ZXParagraphRenderer.iThreadedParagraph.Exception = ex;
					}
				}
			}
		};
		ZXParagraphRenderer.iRenderParagraphThread.start();
	}

	/// <summary>
	/// При изменении настройки
	/// </summary>
	public static void ConfigChanged() {
		ZXParagraph.ConfigChanged();
		// A failure removing cover images is only printed, so the settings change still goes
		// through.
		try {
			String filename = ZXApp.LibraryDB().CoverFilenameE(ZXApp.Reader().IDBook());
			ZXApp.Images().DelByPrefix(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Breaks one book paragraph into width-limited lines and can prepare a paragraph ahead of time on
 * a background thread. RenderParagraphE first checks a single-slot cache that
 * RenderParagraphThreadedE fills; on a miss it reads the paragraph and its fragments from the
 * parser. It copies their text into the paragraph's character buffer and turns it into tokens,
 * mostly through TextToTokensE. FormatParagraphE then sorts each character into a class, picks
 * break points from punctuation rules and syllable-style hyphenation, and finishes every line. The
 * cache and the background thread are static and shared, and every access first waits for that
 * thread and then locks the cache object.
 */
package CaldeNor.ZXReader.ZXBookReader;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Has only static members, so the line-breaking state lives in locals and the one shared cache
 * below.
 */
abstract class ZXParagraphRenderer
{
    /**
     * Holds the most recently started prefetch thread. Every reader of the cache waits on it
     * before taking the lock.
     */
    private static Thread iRenderParagraphThread;
    
    /**
     * Public entry point. It always checks the prefetched paragraph first, so a matching
     * RenderParagraphThreadedE call made earlier saves the work.
     */
    public static ZXParagraph RenderParagraphE(ZXIBookFileParser aAdapter, ZXSection aSection, int aOffset, ZXSize aSize) throws Exception
    {
        return _RenderParagraphE(aAdapter, aSection, aOffset, aSize, true);
    }

    /**
     * aUseThreadedParagraph is false only for the background thread itself. That thread must not
     * wait on its own thread or read the slot it is filling.
     */
    private static ZXParagraph _RenderParagraphE(ZXIBookFileParser aAdapter, ZXSection aSection, int aOffset, ZXSize aSize, boolean aUseThreadedParagraph) throws Exception
    {
        if(aUseThreadedParagraph)
        {
            // Waits for any prefetch still in flight, so the cache is read only after that
            // prefetch has stored its paragraph or exception.
            ZXUtils.WaitThread(iRenderParagraphThread);
            synchronized(iThreadedParagraph)
            {
                // A stored failure is rethrown only for the same request that produced it.
                if(iThreadedParagraph.Exception != null && iThreadedParagraph.IsValid(aAdapter, aSection.Index, aSize, aOffset))
                    throw iThreadedParagraph.Exception;
                if(iThreadedParagraph.Paragraph != null && iThreadedParagraph.IsValid(aAdapter, aSection.Index, aSize, aOffset))
                    return iThreadedParagraph.Paragraph;
            }
        }

        // Converts the position aOffset inside the section into the parser's paragraph index. A
        // return of -1 means no paragraph covers that offset.
        int indexLsdPar = aAdapter.ParagraphIndexByVOffsetE(aOffset, aSection.Index);
        if(indexLsdPar == -1)
            throw new Exception("_ParseParagraphE: paragraph not found");
        ZXIBookFileParser.ZXLSDParagraph lsdPar = aAdapter.GetParagraphE(indexLsdPar);
        
        ZXParagraph par;
        ArrayList<ZXToken> tokens = new ArrayList<ZXToken>(20);
        par = new ZXParagraph(lsdPar, aSize.Width);
        // Hyphenation is turned on or off by the paragraph's style, and FormatParagraphE receives
        // the flag.
        boolean allowHyphen = ZXApp.Config().StyleHyphen(par.Style);
        
        // Paragraph property 2: the whole paragraph is a single token
        if((par.Properties & 2) != 0)
        {
            ZXToken token;
            token = new ZXToken(par, null);
            tokens.add(token);
        }
        else
        {
            // firstOffset tracks the starting position of each fragment. It begins at the
            // paragraph's VOffset and grows by the VLength of the previous fragment.
            int firstOffset = lsdPar.VOffset;
            ZXIBookFileParser.ZXLSDFragment f = null;
            for(int i = lsdPar.FirstFragment; i <= lsdPar.LastFragment; i ++)
            {
                if(f != null)
                    firstOffset += f.VLength;
                f = aAdapter.GetFragmentE(i);
                // Fragments in the range that belong to another paragraph add no text or tokens.
                // Their VLength is still added to firstOffset, because f is assigned before this
                // skip.
                if(f.Paragraph != indexLsdPar)
                    continue;
                
                // A property-1 fragment takes a single space in the text buffer. Its token still
                // covers the fragment's whole offset range, for example 40..44 when VLength is 5.
                if(f.IsProperty(1))
                {
                    par.Text.Val[par.Text.Length] = ' ';
                    ZXToken token;
                    token = new ZXToken(aAdapter, f.Target, f.Properties, par, firstOffset, firstOffset + f.VLength - 1, par.Text.Length, par.Text.Length, aSize);
                    par.Text.Length++;
                    tokens.add(token);
                }
                else if(f.IsProperty(128))
                {
                    // A property-128 fragment becomes the two symbols CR and LF. The new token is
                    // built from the last token so far, and its symbol range is then set to those
                    // two positions.
                    par.Text.Val[par.Text.Length] = '\r';
                    par.Text.Val[par.Text.Length + 1] = '\n'; 
                    ZXToken token;
                    token = new ZXToken(par, tokens.get(tokens.size() - 1));
                    token.FirstSymbol = par.Text.Length;
                    token.LastSymbol = par.Text.Length + 1;
                    par.Text.Length += 2;
                    tokens.add(token);
                }
                else
                {
                    // Any other fragment gives its text, which is appended to the buffer and split
                    // into tokens.
                    ZXCharArray txt = aAdapter.GetTextE(f, (byte)0);

                    // The text is copied at the current Length before that length is advanced.
                    // This lets TextToTokensE use the old Length as the paragraph index of the
                    // fragment's first character.
                    System.arraycopy(txt.Val, 0, par.Text.Val, par.Text.Length, txt.Length);
    
                    TextToTokensE(aAdapter, par, f.Target, f.Properties, firstOffset, par.Text.Length, f.VLength, txt, aSize, tokens);
                    par.Text.Length += txt.Length;
               }
            }
        }
        // Line breaking runs only after all tokens exist, because a break may cut or look ahead
        // across tokens.
        FormatParagraphE(par, tokens, allowHyphen, aSize.Width, aSection.LSD.VLength);
        return par;
    }
    
    /**
     * Splits one fragment's text into runs of non-spaces and runs of spaces. Each run gets a token
     * with a range of offsets and a range of symbols in the paragraph. Empty fragment text adds
     * nothing.
     */
    public static void TextToTokensE(ZXIBookFileParser aAdapter, ZXParagraph aPar, int aTarget, int aProperties, int aOffset, int aSymbolPosInParagraph, int aVLength, ZXCharArray aFragmentText, ZXSize aSize, ArrayList<ZXToken> aOutTokens)
    {
        int tFirstOffset = aOffset; 
        int startPos;
        int endPos = 0;
        while(endPos < aFragmentText.Length)
        {
            startPos = endPos;
            // findSpaces is true when the run starts on a non-space, so the scan stops at the next
            // space, and the reverse holds for a run of spaces. For "ab  c" the runs are 0..1,
            // 2..3 and 4..4.
            boolean findSpaces = aFragmentText.Val[startPos] != ' ';
            for(endPos = startPos; endPos < aFragmentText.Length && (aFragmentText.Val[endPos] == ' ') != findSpaces; endPos++);
            int tEndOffset;
            // Runs before the last are measured in characters. The last run always ends at the
            // fragment's final offset. With aOffset 100 and VLength 7, "ab  c" gets offsets
            // 100..101, 102..103 and 104..106.
            if(endPos < aFragmentText.Length)
                tEndOffset = tFirstOffset + endPos - startPos - 1;
            else
                tEndOffset = aOffset + aVLength - 1;
            // Consecutive runs of spaces are merged into the previous token of type 4
            if(findSpaces || aOutTokens.size() <= 0 || aOutTokens.get(aOutTokens.size() - 1).Type != 4)  
            {
                ZXToken token;
                // Symbol positions are made relative to the paragraph by adding
                // aSymbolPosInParagraph to the indexes inside the fragment.
                token = new ZXToken(aAdapter, aTarget, aProperties, aPar, tFirstOffset, tEndOffset, aSymbolPosInParagraph + startPos, aSymbolPosInParagraph + endPos - 1, aSize);
                aOutTokens.add(token);
            }
            else
            {
                ZXToken token;
                // Runs alternate inside one fragment, so this merge only happens with a type-4
                // token that was already in the list when the fragment began.
                token = aOutTokens.get(aOutTokens.size() - 1);
                token.LastOffset = tEndOffset;
                token.LastSymbol = aSymbolPosInParagraph + endPos - 1;
            }
            // The next run starts right after this one, so the offsets stay contiguous.
            tFirstOffset = tEndOffset + 1;
        }        
    }
    
    /**
     * Dash characters. FormatParagraphE lets a line end after them but never start with one.
     */
    public static String AllDephys = "-–—―";
    /**
     * FormatParagraphE never breaks between one of these characters and a letter or digit next to
     * it.
     */
    public static String AllApostrophOrQuotes = "'’₼\"«»„“”";
    /**
     * Fills aPar.Lines from aTokens and may cut or insert tokens in aTokens while doing so. Each
     * line is ended by a forced-break token, by running out of tokens, or by overflow. On overflow
     * it searches back from the last symbol that fits for an allowed break.
     */
    public static void FormatParagraphE(ZXParagraph aPar, ArrayList<ZXToken> aTokens, boolean aAllowHyphen, int aWidth, int aSectionVLength) throws Exception
    {
        // Symbol classes: 1 is a space, 2 a digit, 0 punctuation or a symbol, 3 a consonant
        // letter, 4 a vowel letter, and -1 anything else. The break search below compares these
        // numbers, so "type >= 2" means letter or digit.
        aPar.SymbolTypes = new byte[aPar.Text.Length];
        for(int i = 0; i < aPar.Text.Length; i++)
        {
            char ch = Character.toLowerCase(aPar.Text.Val[i]);
            int type = Character.getType(ch);
            if(ch == ' ')
                aPar.SymbolTypes[i] = 1;
            else if(Character.isDigit(ch))
                aPar.SymbolTypes[i] = 2;
            else if(type == Character.FINAL_QUOTE_PUNCTUATION || type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.OTHER_PUNCTUATION ||
                    type == Character.DASH_PUNCTUATION || type == Character.START_PUNCTUATION || type == Character.CONNECTOR_PUNCTUATION ||
                    type == Character.END_PUNCTUATION || type == Character.CURRENCY_SYMBOL || type == Character.MODIFIER_SYMBOL || type == Character.MATH_SYMBOL)
                aPar.SymbolTypes[i] = 0;
            else if(Character.isLetter(ch))
            {
                // Letters in this lowercase set count as vowels and every other letter as a
                // consonant.
                if("аеёиеуюэоыяйaeyuio".indexOf(ch) != -1)
                    aPar.SymbolTypes[i] = 4;
                else
                    aPar.SymbolTypes[i] = 3;
            }
            else
                aPar.SymbolTypes[i] = (byte)-1;
        }

        // indexTokenBeginLine is the first token not yet placed. needParagraph makes sure the
        // first-letter split below happens at most once.
        int indexTokenBeginLine = 0;
        boolean isEOP = false;
        boolean needParagraph = true;
        ZXLine line = null;
        while(!isEOP)
        {
            boolean isEOL = false;
            int indexCurrentToken;
            ZXToken token;
            // Starts one token before the line, because the inner loop increments before it reads.
            indexCurrentToken = indexTokenBeginLine - 1;
            if(line == null)
                line = new ZXLine(aPar);
            // Line.Offsets() is a width that is added before any token, so each token must fit in
            // aWidth minus that value.
            int lineOffsets = line.Offsets();
            int lineWidth = 0;
            while(!isEOL)
            {
                indexCurrentToken++;
                // When the tokens run out, everything still pending goes on the last line and the
                // paragraph ends.
                if(indexCurrentToken == aTokens.size())
                {
                    for(int i = indexTokenBeginLine; i < aTokens.size(); i++)
                        line.Add(aTokens.get(i));
                    if(line.Tokens.size() != 0)
                        aPar.Lines.add(line);
                    line = null;
                    isEOL = isEOP = true;
                    break;
                }
                token = aTokens.get(indexCurrentToken);
                // A type-1 token closes the pending line and then gets a line of its own.
                if(token.Type == 1)
                {
                    for(int i = indexTokenBeginLine; i < indexCurrentToken; i++)
                        line.Add(aTokens.get(i));
                    if(line.Tokens.size() != 0)
                        aPar.Lines.add(line);
                    line = new ZXLine(aPar);
                    line.Add(token);
                    aPar.Lines.add(line);
                    line = null;
                    indexTokenBeginLine = indexCurrentToken + 1;
                    break;
                }
                else if(token.Type == 3)
                {
                    // A type-3 token ends the line after itself.
                    for(int i = indexTokenBeginLine; i <= indexCurrentToken; i++)
                        line.Add(aTokens.get(i));
                    if(line.Tokens.size() != 0)
                        aPar.Lines.add(line);
                    line = null;
                    indexTokenBeginLine = indexCurrentToken + 1;
                    break;
                }
                else if(token.Type == 4 && indexCurrentToken == aTokens.size() - 1)
                {
                    // A type-4 token at the very end never starts a wrap. It is kept on the final
                    // line whatever its width.
                    for(int i = indexTokenBeginLine; i <= indexCurrentToken; i++)
                        line.Add(aTokens.get(i));
                    if(line.Tokens.size() != 0)
                        aPar.Lines.add(line);
                    line = null;
                    isEOL = isEOP = true;
                    break;
                }
                else
                {
                    // This applies only to paragraph types 5 and 1, on the first non-type-4 token,
                    // before any line has been stored.
                    if((aPar.Type == 5 || aPar.Type == 1) && aPar.Lines.size() == 0 && token.Type != 4 && needParagraph)
                    {
                        // needParagraph stays true if style 7 has no settings of its own, so later
                        // tokens on the first line check again.
                        if(_IsParagraphHasOwnSettings())
                        {
                            needParagraph = false;
                            // Split off the first letter with the paragraph style (7) prepended
                            if(token.Type == 2 && Character.isLetter(aPar.Text.Val[token.FirstSymbol]))
                            {
                                byte[] styles = new byte[(token.Styles == null ? 0 : token.Styles.length) + 1];
                                styles[0] = 7;
                                if(token.Styles != null)
                                    System.arraycopy(token.Styles, 0, styles, 1, styles.length - 1);
                                // Cut(0, …) leaves just the first symbol in the token at its list
                                // index. The rest is returned and inserted right after it, so the
                                // next loop pass measures that rest.
                                ZXToken tRight = token.Cut(0, aPar, styles);
                                if(tRight != null)
                                    aTokens.add(indexCurrentToken + 1, tRight);
                            }
                        }
                    } 
                }

                // A token that fits adds its width and the scan moves on.
                if(lineOffsets + lineWidth + token.Width() <= aWidth)
                {
                    // A type-4 token at the start of a line adds no width.
                    if(token.Type != 4 || lineWidth != 0)
                        lineWidth += token.Width();
                    continue;
                }

                // indexGoodSymbol becomes the last symbol that still fits. If none fits it is the
                // symbol just before this token, so the break comes before it.
                int indexGoodSymbol;
                if(token.Type != 4)
                {
                    int remainWidth = aWidth - (lineOffsets + lineWidth); 
                    indexGoodSymbol = token.FirstSymbol - 1;
                    token.Font.BeginMeasuring();
                    // Only symbols before LastSymbol are measured, so at most LastSymbol-1 counts
                    // as fitting.
                    for(int i = token.FirstSymbol; i < token.LastSymbol; i++)
                    {
                        int w = token.Font.TextWidth(aPar.Text.Val, i, 1); 
                        // On a line that is still empty the first symbol is taken even if it is
                        // too wide. This ensures each pass places at least one symbol.
                        if(w > remainWidth && (i != token.FirstSymbol || lineWidth != 0))
                            break;
                        indexGoodSymbol = i;
                        remainWidth -= w;
                        if(remainWidth < 0)
                            remainWidth = 0;
                    }
                }
                else
                    indexGoodSymbol = token.LastSymbol;

                // Symbols a line may end after, such as closing brackets, sentence punctuation and
                // dashes.
                String canCutAfter = ".,:;>)]}…!?|»+*\\/";
                canCutAfter += AllDephys;
                canCutAfter += '”';

                // Opening symbols that should begin a line, so no break is made right after them.
                String canCutBefore = "<([{«";
                canCutBefore += '“';

                // Symbols that may not start a line: these letters and the dashes.
                String cantCutBefore = "ьъый";
                cantCutBefore += AllDephys;
                
                int indexSymbol;
                // indexForceCut records the highest position next to a space or punctuation. It is
                // used if no allowed break is found.
                int indexForceCut = -1;
                boolean needHyphen = false;
                int indexFirstSymbol = aTokens.get(indexTokenBeginLine).FirstSymbol;
                // A break at indexSymbol means this line ends after that symbol. The scan goes
                // back to the first symbol of the line's first token.
                for(indexSymbol = indexGoodSymbol; indexSymbol >= indexFirstSymbol; indexSymbol--)
                {
                    char symbol = Character.toLowerCase(aPar.Text.Val[indexSymbol]);
                    byte symbolType = aPar.SymbolTypes[indexSymbol];
                    boolean symbolCanCutAfter = canCutAfter.indexOf(symbol) != -1;
                    boolean symbolCanCutBefore = canCutBefore.indexOf(symbol) != -1;
                    
                    char symbolNext = Character.toLowerCase(aPar.Text.Val[indexSymbol + 1]);
                    byte symbolNextType = aPar.SymbolTypes[indexSymbol + 1];
                    boolean symbolNextCanCutAfter = canCutAfter.indexOf(symbolNext) != -1;
                    boolean symbolNextCanCutBefore = canCutBefore.indexOf(symbolNext) != -1;
                    
                    char symbolNextNext = ' ';
                    if(indexSymbol + 2 < aPar.Text.Length)
                        symbolNextNext = Character.toLowerCase(aPar.Text.Val[indexSymbol + 2]);
                    
                    char symbolPrev = ' ';
                    byte symbolPrevType = -1;
                    int indexPrevSymbol = -1;
                    // For a space, the previous symbol means the nearest non-space before it. This
                    // way "( word" is judged by the bracket.
                    if(symbolType == 1)
                    {
                        for(int i = indexSymbol - 1; i >= indexFirstSymbol; i--)
                            if(aPar.SymbolTypes[i] != 1)
                            {
                                indexPrevSymbol = i;
                                break;
                            }
                    }
                    else
                        indexPrevSymbol = indexSymbol - 1;
                    if(indexPrevSymbol != -1)            
                    {
                        symbolPrev = Character.toLowerCase(aPar.Text.Val[indexPrevSymbol]);
                        symbolPrevType = aPar.SymbolTypes[indexPrevSymbol];
                    }
                    boolean symbolPrevCanCutBefore = canCutBefore.indexOf(symbolPrev) != -1;
                    
                    // A space or punctuation mark counts as a forced position, and so does a
                    // symbol followed by punctuation.
                    if(indexForceCut == -1 && (symbolType == 1 || symbolType == 0 || symbolNextType == 0))
                        indexForceCut = indexSymbol;

                    // Rejected positions: a quote next to a letter or digit, a next symbol barred
                    // from starting a line, a next symbol that belongs at a line end, a symbol
                    // that opens text, and a break just before a space. Skipping that last case
                    // moves the break to after the space.
                    if(((AllApostrophOrQuotes.indexOf(symbol) != -1) && (symbolNextType >= 3 || symbolNextType == 2)) ||
                        ((symbolType >= 3 || symbolType == 2) && (AllApostrophOrQuotes.indexOf(symbolNext) != -1)) ||
                        (cantCutBefore.indexOf(Character.toLowerCase(symbolNext)) != -1) ||
                        symbolNextCanCutAfter || symbolCanCutBefore || symbolNextType == 1)
                    {
                        continue;
                    }
                    // A space is taken as the break unless it follows an opening symbol or is the
                    // line's first symbol. Spaces are never hyphenated.
                    if(symbolType == 1)
                    {
                        if(!symbolNextCanCutAfter && !symbolPrevCanCutBefore && indexSymbol != indexFirstSymbol)
                            break;
                        continue;
                    }
                    
                    // A break after or before punctuation needs no hyphen.
                    if(symbolCanCutAfter || symbolNextCanCutBefore || symbolType == 0 || symbolNextType == 0)
                        break;
                    
                    // A hyphen needs hyphenation enabled and a position that is not the last
                    // fitting symbol or the line's first symbol. At least two symbols must follow
                    // it: with Length 10, indexSymbol 8 is rejected.
                    if(!aAllowHyphen || indexSymbol == indexGoodSymbol || indexSymbol == indexFirstSymbol || aPar.Text.Length - indexSymbol <= 2)
                        continue;
                    byte symbolNextNextType = aPar.SymbolTypes[indexSymbol + 2];
                    
                    // The symbol, the ones on both sides of it and the one two ahead must all be
                    // letters or digits.
                    if(symbolType < 2 || symbolPrevType < 2 || symbolNextType < 2 || symbolNextNextType < 2 || symbolNextNextType < 2)
                        continue;

                    boolean inLeftExistVowel = false;
                    boolean inLeftExistNotVowel = false;
                    boolean inRightExistVowel = false;
                    boolean inRightExistNotVowel = false;
                    
                    // Looks left within the current word, stopping at a space or punctuation, to
                    // see whether it has a vowel or a consonant.
                    for(int i = indexSymbol - 1; i >= indexFirstSymbol; i--)
                    {
                        byte type = aPar.SymbolTypes[i];
                        if(type < 2)
                            break;
                        if(type == 4)
                            inLeftExistVowel = true;
                        if(type == 3)
                            inLeftExistNotVowel = true;
                    }
                    // Looks right within the word, up to the last symbol that fits.
                    for(int i = indexSymbol + 1; i <= indexGoodSymbol; i++)
                    {
                        byte type = aPar.SymbolTypes[i];
                        if(type < 2)
                            break;
                        if(type == 4)
                            inRightExistVowel = true;
                        if(type == 3)
                            inRightExistNotVowel = true;
                    }

                    if(symbolType < 2 && inLeftExistVowel && inRightExistVowel)
                    {
                        needHyphen = true;
                        break;
                    }
                    // A digit allows a hyphen only where it meets a letter.
                    if(symbolType == 2)
                    {
                        if(symbolNextType != 2)
                        {
                            needHyphen = true;
                            break;
                        }
                        continue;
                    }
                    
                    // Русский
                    if(((symbolPrev == 'х') && (symbol == 'э')) || ((symbolNext == 'х') && (symbolNextNext == 'э')))
                        continue;
                    // Together with the skip just above, this breaks only between 'х' and a
                    // following 'э'.
                    if(symbol == 'х' && symbolNext == 'э')
                    {
                        needHyphen = true;
                        break;
                    }
                    
                    // Русский без слов из 1 буквы
                    if(indexSymbol - indexFirstSymbol == 1 && (symbolType < 3 || symbolPrevType < 3 || symbolType == symbolPrevType))
                        continue;
                    // After the skip for a two-symbol start of line: a letter followed by a digit
                    // may be hyphenated if there is a vowel to its left.
                    if(symbolNextType < 3 && inLeftExistVowel)
                    {
                        needHyphen = true;
                        break;
                    }
                    
                    // Consonant followed by consonant, with vowels on both sides. For "garden"
                    // with the break search reaching 'e', the positions at 'e' and 'd' are
                    // rejected and 'r' gives "gar-" / "den".
                    if(symbolType == 3 && symbolNextType == 3 && inLeftExistVowel && inRightExistVowel)
                    {
                        needHyphen = true;
                        break;
                    }
                    
                    // Vowel followed by vowel, with consonants on both sides.
                    if(symbolType == 4 && symbolNextType == 4 && inLeftExistNotVowel && inRightExistNotVowel)
                    {
                        needHyphen = true;
                        break;
                    }
                    
                    // Break after a vowel that comes before a single consonant and a vowel, when
                    // the left side has a consonant.
                    if(symbolType == 4 && symbolNextType == 3 && symbolNextNextType == 4 && inLeftExistNotVowel)
                    {
                        needHyphen = true;
                        break;
                    }

                    // Vowel pair in a word with no consonants, allowed only when the paragraph has
                    // more than five symbols.
                    if(aPar.SymbolTypes.length > 5 && !inLeftExistNotVowel && !inRightExistNotVowel && symbolType == 4 && symbolNextType == 4)
                    {
                        needHyphen = true;
                        break;
                    }
                }

                // The loop ran past the line's first symbol without choosing a break. The forced
                // position is used, or else the last symbol that fits.
                if(indexSymbol == indexFirstSymbol - 1)
                {
                    // Мы вышли ничего не найдено - режем
                    indexSymbol = indexForceCut;
                    if(indexSymbol == -1)
                        indexSymbol = indexGoodSymbol;
                }
                
                token = null;
                // Finds the pending token that holds the break symbol. That token becomes the
                // line's last token.
                for(int i = indexTokenBeginLine; i <= indexCurrentToken; i++)
                {
                    token = aTokens.get(i);
                    if(token.FirstSymbol <= indexSymbol && indexSymbol <= token.LastSymbol)
                    {
                        indexCurrentToken = i;
                        break;
                    }
                }
                ZXToken left = token;
                ZXToken hyphen = null;
                ZXToken right = null;
                // Cut keeps symbols up to indexSymbol in left and returns the remainder.
                if(left.LastSymbol != indexSymbol)
                    right = left.Cut(indexSymbol - token.FirstSymbol, aPar, left.Styles);
                if(needHyphen)
                    hyphen = ZXToken.CreateHyphen(aPar, left);
                // Tokens after the cut token are not added here. They are laid out again from the
                // next line's start.
                for(int i = indexTokenBeginLine; i <= indexCurrentToken; i++)
                    line.Add(aTokens.get(i));
                if(hyphen != null)
                    line.Add(hyphen);
                if(line.Tokens.size() != 0)
                    aPar.Lines.add(line);
                line = null;
                if(right != null)
                {
                    // The remainder replaces left in the list and starts the next line. Left
                    // itself already belongs to the line.
                    aTokens.set(indexCurrentToken, right);
                    indexTokenBeginLine = indexCurrentToken;
                }
                else
                    indexTokenBeginLine = indexCurrentToken + 1;
                isEOL = true;
            }
        }
        
        // Lines are finished only after every break is known, using the full width and the
        // section's VLength.
        for(ZXLine l : aPar.Lines)
            l.Finish(aWidth, aSectionVLength);
    }

    /**
     * Returns true if style 7 of the current style has its own value for any of these properties.
     * Color is looked up under the current light profile instead of the style name.
     */
    private static boolean _IsParagraphHasOwnSettings()
    {
        boolean ret = false;
        ZXIConfigProvider cfg = ZXApp.Config();
        ZXBool hasOwnVal = new ZXBool(false);
        String styleName = cfg.CurrentStyleName();
        cfg.StyleBold(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleItalic(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleUnderline(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleShadow(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleFontName(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleFontSizeDPIOrPercent(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleSup(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleFontWidth(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleFontExtraWeight(styleName, (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        cfg.StyleColor(cfg.CurrentLightProfileName(), (byte)7, hasOwnVal);
        if(hasOwnVal.Val)
            ret = true;
        return ret;
    }


    /**
     * Writes a text dump of the paragraph's lines and tokens to a file named after its first
     * offset, in the dump directory. Any error is only logged.
     */
    private static void _WriteParagraphParse(ZXParagraph par)
    {
        try
        {
            String filename = WriteParagraphParseDirE() + "parParse" + par.FirstOffset;
            Log.d("ZX", "_WriteParagraphParse to " + filename);
            RandomAccessFile file = ZXFileUtils.CreateFileE(filename);
            // Text is collected in buf16 and written as UTF-8 whenever the next piece would push
            // it past 50000 characters.
            int maxLength = 50000;
            String buf16 = "";
        
            String buf = String.format("\t\t### paragraph -- first=%d -- last=%d -- type=%d\r\n", par.FirstOffset, par.LastOffset, par.Type);
            if(buf16.length() + buf.length() > maxLength)
            {
                file.write(buf16.getBytes("UTF-8"));
                buf16 = "";
            }
            buf16 += buf;
            for(int iline = 0; iline < par.Lines.size(); iline++)
            {
                ZXLine line = par.Lines.get(iline);
                buf = String.format("\t\t\t\t### line %d -- first=%d -- last=%d -- \r\n", iline, line.FirstOffset, line.LastOffset);
                if(buf16.length() + buf.length() > maxLength)
                {
                    file.write(buf16.getBytes("UTF-8"));
                    buf16 = "";
                }
                buf16 += buf;
                for(int it = 0; it < line.Tokens.size(); it++)
                {
                    ZXToken t = line.Tokens.get(it);
                    buf = String.format("\t\t\t\t\t\t\t\t### token %d -- firstOffset=%d -- lastOffset=%d -- firstSymbol=%d -- lastSymbol=%d -- rc=%d,%d-%d,%d\r\n", it, t.FirstOffset, t.LastOffset, t.FirstSymbol, t.LastSymbol, t.Rect.left, t.Rect.top, t.Rect.right, t.Rect.bottom);
                    if(buf16.length() + buf.length() > maxLength)
                    {
                        file.write(buf16.getBytes("UTF-8"));
                        buf16 = "";
                    }
                    buf16 += buf;
                    // The characters of a token are printed only when it has a symbol range.
                    if(t.FirstSymbol != -1)
                    {
                        buf = new String(par.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1);
                        if(buf16.length() + buf.length() > maxLength)
                        {
                            file.write(buf16.getBytes("UTF-8"));
                            buf16 = "";
                        }
                        buf16 += buf + "\r\n";
                    }
                }
            }
        
            if(buf16.length() != 0)
                file.write(buf16.getBytes("UTF-8"));
        
            file.close();
        }
        catch(Exception ex)
        {
            ZXDebugs.Log(ex.toString());
        }
    }

    /**
     * Returns the dump directory under the configured SD card path, creating it first.
     */
    public static String WriteParagraphParseDirE() throws Exception
    {
        String ret = ZXApp.Config().SDCard() + "ParagraphParse/";
        ZXFileUtils.CreateDirE(ret);
        return ret;
    }

    /**
     * A one-entry cache: the request (adapter, section, size, offset) plus either the paragraph or
     * the exception from rendering it. Its monitor guards every field.
     */
    private static ZXParagraphThreaded iThreadedParagraph = new ZXParagraphThreaded();
    /**
     * Waits for the prefetch so it cannot refill the slot after it is cleared.
     */
    public static void ClearParagraphThreaded()
    {
        ZXUtils.WaitThread(iRenderParagraphThread);
        synchronized(iThreadedParagraph)
        {
            iThreadedParagraph.Clear();
        }
    }
    
    /**
     * Starts rendering one paragraph in the background, after waiting for any earlier prefetch.
     * Only one prefetch exists at a time.
     */
    public static void RenderParagraphThreadedE(final ZXIBookFileParser aAdapter, final ZXSection aSection, final int aOffset, final ZXSize aSize)
    {
        ZXUtils.WaitThread(iRenderParagraphThread);
        synchronized(iThreadedParagraph)
        {
            // Nothing is started when the slot already holds this request, whether it stored a
            // result or a failure.
            if(iThreadedParagraph.IsValid(aAdapter, aSection.Index, aSize, aOffset))
                return;
        }
        
        iRenderParagraphThread = new Thread()
        {
            @Override
            public void run()
            {
                // The lock is held for the whole render, so nothing reads the slot while it is
                // half written.
                synchronized(iThreadedParagraph)
                {
                    try
                    {
                        iThreadedParagraph.Adapter = aAdapter;
                        iThreadedParagraph.Exception = null;
                        iThreadedParagraph.Offset = aOffset;
                        iThreadedParagraph.Paragraph = null;
                        iThreadedParagraph.SectionIndex = aSection.Index;
                        iThreadedParagraph.Size = aSize;
                        // The background render passes false so it does not wait on its own
                        // thread. The request fields are stored before rendering, so IsValid
                        // matches this request even if rendering throws; the failure is kept in
                        // Exception and rethrown by the next matching RenderParagraphE call.
                        ZXParagraph par = _RenderParagraphE(aAdapter, aSection, aOffset, aSize, false);
                        iThreadedParagraph.Paragraph = par;
                    }
                    catch (Exception ex)
                    {
                        iThreadedParagraph.Exception = ex;
                    }
                }
            }
        };
        iRenderParagraphThread.start();
    }
    
    /**
     * Resets ZXParagraph's configuration-dependent state, then drops cached images whose keys
     * begin with the current book's cover file name. A failure there is only printed.
     */
    public static void ConfigChanged()
    {
        ZXParagraph.ConfigChanged();
        try
        {
            String filename = ZXApp.LibraryDB().CoverFilenameE(ZXApp.Reader().IDBook());
            ZXApp.Images().DelByPrefix(filename);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}

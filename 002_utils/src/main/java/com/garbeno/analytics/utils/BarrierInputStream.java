package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Returns bytes from the base stream up to a byte pattern (the barrier) and withholds the pattern
 * itself. At the barrier, reads report -1 until skipBarrier() is called, after which data after
 * the pattern follows.
 */
public class BarrierInputStream extends java.io.InputStream
{
  /**
   * -1 means either real EOF or the barrier; isAtBarrier() tells them apart. Three reads in a row
   * returning 0 are also reported as -1.
   */
  @Override public int  read() throws IOException
  {
    for( int i = 0; i <3; ++i )
    {
      int r = read(m_bufToReadSingleByte);
      if( r == 0 )
        continue;
      if( r==1 )
        return m_bufToReadSingleByte[0] & 0xFF;
      if( r<0 )
        return r; // '-1'
    }
    // no data after several attempts
    return -1;
  }

  private byte[] m_bufToReadSingleByte = new byte[1];


  @Override public int  read(byte[] b, int off, int len) throws IOException
  { return readBytesImpl( b, off, len ); }

  @Override public void close()                          throws IOException
  { m_base.close(); }

  private final int SAW_MAX_PATTERN_SIZE = 255;


  ///////////////////////////////////////////////////////////////////////     IMPLEMENTATION


  /////////////////////   IMPLEMENTATION OF FUNCTION 'readBytesImpl()'   //////////////////////

  int readBytesImpl( byte[] tOutputBuffer, int iOutputOffset, int nOutputMaxCount ) throws IOException
  {
    // Returns the byte count, or -1 only when nothing was copied and either the barrier or EOF was
    // hit. It may return 0 if the base read returns 0.
    int nTotalBytesCopied = 0;
    int iPtrOutputBuffer  = iOutputOffset;
    int nOutBytesLeft     = nOutputMaxCount;
    int nBytesCopied;

    // Stage 1 - copy the pattern (if no barrier was detected) - first phase
    nBytesCopied = copyPatternIfNeeded( tOutputBuffer, iPtrOutputBuffer, nOutBytesLeft );
    nOutBytesLeft     -= nBytesCopied;
    nTotalBytesCopied += nBytesCopied;
    iPtrOutputBuffer  += nBytesCopied;

    if( nOutBytesLeft==0 )
    {
      return nTotalBytesCopied;
    }

    // Bytes already copied in this call are returned first; the next call then reports -1.
    if( isAtBarrier() )
    {
      return (nTotalBytesCopied!=0 )? nTotalBytesCopied: -1;
    }


    // Stage 2 - copy what we read from the stream but not confirmed as pattern
    if( m_nPatternBeginOffset>0 )
    {
      // Data bytes left in the buffer ahead of the pattern by an earlier call that ran out of
      // output space.
      int nLen = m_nPatternBeginOffset;

      nBytesCopied = performCopy(  m_tInternalWorkBuffer, /*iReadPtr=*/    m_iBeginOffset,
                                   nLen,                  /*iOutputBufer=*/tOutputBuffer,
                                   iPtrOutputBuffer,      /*nOutputMaxCount*/nOutBytesLeft );

      nOutBytesLeft     -= nBytesCopied;
      nTotalBytesCopied += nBytesCopied;
      iPtrOutputBuffer  += nBytesCopied;

      m_iBeginOffset    += nBytesCopied;
      m_nPatternBeginOffset -= nBytesCopied;

      if( nOutBytesLeft==0 )
      {
        return nTotalBytesCopied;
      }
    }


    NQTEST( m_nPatternBeginOffset<=0 );


    // Stage 2 drained the bytes in front of a complete pattern, so the next call reports the
    // barrier.
    if( m_nMatchCount == m_nPatternSize )
    {
      return nTotalBytesCopied;
    }


    // Stage 3 - read the stream until we detect pattern (or hit an EOF).
    do
    {
      NQTEST( m_nPatternBeginOffset<=0 );

      // Overwrites the whole internal buffer. This is allowed only because no unsent data bytes
      // remain in it (checked above).
      int nBytesRead = m_base.read( m_tInternalWorkBuffer );

      if( nBytesRead<0  &&  nTotalBytesCopied==0 )
      {
        return -1;
      }

      if( nBytesRead<=0 )
      {
        break;
      }


      // FIND THE PATTERN IN THE BUFFER JUST READ...
      int iBarrierOffset = findPatternInTheBuffer( m_tInternalWorkBuffer, 0, nBytesRead );


      // Step 4 - copy the part of the pattern we failed to copy previously
      nBytesCopied = copyPatternIfNeeded( tOutputBuffer, iPtrOutputBuffer, nOutBytesLeft );
      nOutBytesLeft     -= nBytesCopied;
      nTotalBytesCopied += nBytesCopied;
      iPtrOutputBuffer  += nBytesCopied;


      // Step 5 - copy contents which is not a pattern
      int iStartCopyFrom = 0;
      // iBarrierOffset minus m_nMatchCount is where the pattern, or a trailing partial match,
      // starts. For example, with 100 bytes read and a 4-byte pattern ending at 50, 46 bytes are
      // copied. If only the last 2 bytes match the pattern start, 98 bytes are copied and 2 are
      // held back.
      if( iBarrierOffset - m_nMatchCount>0 )
      {
        nBytesCopied = performCopy(
                                 m_tInternalWorkBuffer,   /*iReadPtr=*/      0,
                                 /*nCount2Copy=*/         iBarrierOffset - m_nMatchCount,
                                 tOutputBuffer,           /*iOutputBufer=*/  iPtrOutputBuffer,
                                  nOutBytesLeft );
        nOutBytesLeft     -= nBytesCopied;
        nTotalBytesCopied += nBytesCopied;
        iPtrOutputBuffer  += nBytesCopied;

        iStartCopyFrom     = nBytesCopied;
      }


      m_iBeginOffset       = iStartCopyFrom;
      // Always equals nBytesRead.
      m_iEndOffset         = m_iBeginOffset + nBytesRead - iStartCopyFrom;
      // Negative when the pattern began in an earlier read.
      m_nPatternBeginOffset  = iBarrierOffset - m_nMatchCount - iStartCopyFrom;

      if( m_nMatchCount == m_nPatternSize )
        return nTotalBytesCopied;
    } while( nTotalBytesCopied==0 );

    return    nTotalBytesCopied;
  }



  ////////////////////////////////    SHARED FUNCTIONS   /////////////////////////////////////////////

  // Returns number of bytes effectively copied
  private int performCopy( byte [] pReadFrom, int iAtOffset, int nCount2Copy,
                           byte [] pOutputBuffer, int iOutputOffset, int nOutputBufferSize )
  {
    // Never copies more than the output space allows.
    int nBytes2Copy = Math.min(nCount2Copy, nOutputBufferSize);
    System.arraycopy(pReadFrom, iAtOffset, pOutputBuffer, iOutputOffset, nBytes2Copy);
    return nBytes2Copy;
  }



  /////////////////////////////////   DATA MEMBERS   //////////////////////////////////////////////

  boolean m_bBoyer_Moore_Found_Pattern=false;
  InputStream m_base;

  private byte [] m_tInternalWorkBuffer = new byte[4096];

  // Range of the internal work buffer which was read from the input stream
  // but not sent to output yet.
  private int m_iBeginOffset;
  /**
   * Count of data bytes from m_iBeginOffset up to the pattern start. It is negative when the
   * pattern started in an earlier read.
   */
  private int m_nPatternBeginOffset;
  private int m_iEndOffset;

  private int m_nPatternSize;
  private byte [] m_pPattern;
  private int m_nPartOfThePatternNeedToCopy;
  private int m_nPartOfThePatternAlreadyCopied;
  /**
   * Pattern bytes matched so far. It equals m_nPatternSize once a whole barrier is located.
   */
  private int m_nMatchCount;



  /**
   * Only the first nPatternSize bytes of pPattern are used. Tables are built once here.
   */
  public BarrierInputStream( byte[]  pPattern,
                             int  nPatternSize,
                             InputStream base )
  {
    m_base     = base;

    m_iBeginOffset = 0;
    m_iEndOffset   = 0;
    m_nPatternBeginOffset   = 0;
    m_nPatternSize       = nPatternSize;


    m_pPattern           = pPattern;
    m_nPartOfThePatternNeedToCopy      = 0;
    m_nPartOfThePatternAlreadyCopied = 0;
    m_nMatchCount          = 0;

    compile_Boyer_Moore_Tables();
  }



  public static final class InternalBuffer
  {
    public byte[] buffer;
    public int    nOffset;
    public int    nLen;
  }


  /**
   * Exposes the live work array, not a copy. The range covers bytes read from the base but not
   * returned, including the barrier and what follows it. The next read overwrites it.
   */
  public InternalBuffer getInternalBuffer()
  {
    InternalBuffer rc = new InternalBuffer();
    rc.buffer  = m_tInternalWorkBuffer;
    rc.nOffset = m_iBeginOffset;
    rc.nLen    = m_iEndOffset-m_iBeginOffset;

    return rc;
  }


  public boolean isAtBarrier()
  {
    return m_nMatchCount == m_nPatternSize  &&  m_nPatternBeginOffset<=0;
  }


  public void skipBarrier()
  {
    NQTEST( isAtBarrier() );
    NQTEST( m_nPatternBeginOffset+m_nMatchCount>=0 );

    // Skips only the pattern bytes that lie in the buffer; with a negative begin offset, part of
    // the pattern came from an earlier read.
    m_iBeginOffset += m_nPatternBeginOffset+m_nMatchCount;
    NQTEST( m_iBeginOffset<=m_iEndOffset );
    m_nMatchCount         = 0;
    // Searches the remaining buffered bytes for the next barrier.
    m_nPatternBeginOffset = findPatternInTheBuffer( m_tInternalWorkBuffer, m_iBeginOffset, m_iEndOffset ) - m_nMatchCount - m_iBeginOffset;

    NQTEST( m_nPatternBeginOffset>=0 );
  }



  ////////////////////////////////////////////////////////////////////////////////////////


  // Returns the offset right after the found pattern, or nEndOffset if no complete pattern was found.
  private int findPatternInTheBuffer( byte [] pBuffer, int nOffset, int nEndOffset )
  {
    // Starts m_nMatchCount positions before nOffset so a match carried over from the previous read
    // is continued. Those positions are read from m_pPattern.
    int iBufferPtr = nOffset - m_nMatchCount;

    // number of pattern bytes already matched at the end of the previous buffer
    int nPrevMatchCount = m_nMatchCount;

    // Boyer-Moore runs only if a full pattern length fits. The byte-by-byte scan handles short
    // tails and records a trailing partial match in m_nMatchCount.
    if( iBufferPtr + m_nPatternSize < nEndOffset )
      iBufferPtr = findPatternInTheBuffer_Using_Boyer_Moore( pBuffer, nOffset, nEndOffset );
    else
      m_bBoyer_Moore_Found_Pattern = false;

    try
    {
      if( m_bBoyer_Moore_Found_Pattern )
      {
        m_nMatchCount = m_nPatternSize;
        return iBufferPtr + m_nMatchCount;
      }

      for( ; iBufferPtr != nEndOffset; ++iBufferPtr )
      {
        int iCandidatePtrInTheBuffer = iBufferPtr;
        m_nMatchCount = 0;

        while( m_nPatternSize != m_nMatchCount )
        {
          // Reaching the end mid-match leaves m_nMatchCount as the partial length.
          if( iCandidatePtrInTheBuffer >= nEndOffset )
            return nEndOffset;

          byte bNextByte;
          if( iCandidatePtrInTheBuffer<nOffset /*pattern starts before current buffer*/ )
            bNextByte      = m_pPattern[ nPrevMatchCount+iCandidatePtrInTheBuffer-nOffset ];
          else
            bNextByte      = pBuffer[ iCandidatePtrInTheBuffer ];

          if( bNextByte != m_pPattern[ m_nMatchCount ] )
          {
            m_nMatchCount = 0;
            break;
          }

          ++iCandidatePtrInTheBuffer;
          ++m_nMatchCount;
        }

        if( m_nPatternSize == m_nMatchCount )
        {
          return iCandidatePtrInTheBuffer;
        }
      }

      return nEndOffset;
    }
    finally
    {
      // Runs on every return. Held-back bytes before the actual match start are data and must be
      // emitted. For example, with 3 held back and the match starting at nOffset-1, 2 bytes are
      // emitted.
      m_nPartOfThePatternNeedToCopy      = Math.min( iBufferPtr-nOffset + nPrevMatchCount, nPrevMatchCount );
      m_nPartOfThePatternAlreadyCopied = 0;
    }
  }



  ///////////////////////////////// BOYER MOORE BASED EXTENSION  //////////////////////////////////////
  byte[] m_Boyer_Moore_Table1; // size 256
  byte[] m_Boyer_Moore_Table2; // size <pattern size>

  void compile_Boyer_Moore_Tables()
  {
    // INIT TABLE 1
    m_Boyer_Moore_Table1 = new byte[256];

    // Bad-character table indexed by byte minus Byte.MIN_VALUE (range 0..255). Each entry is the
    // distance from the byte's last occurrence to the pattern end; absent bytes shift a full
    // pattern length. For "abcab": a=1, b=0, c=2, others 5.
    Arrays.fill( m_Boyer_Moore_Table1, (byte)(m_nPatternSize) );

    for( int i=0; i< m_nPatternSize; ++i )  {

      byte bShift = (byte)(m_nPatternSize - 1 - i);
      byte bIndex = m_pPattern[i];

      m_Boyer_Moore_Table1[ bIndex - Byte.MIN_VALUE ] = bShift;
    }


    // INIT TABLE 2

    m_Boyer_Moore_Table2 = new byte[m_nPatternSize];
    // Good-suffix table indexed by the number of trailing bytes already matched.
    Arrays.fill( m_Boyer_Moore_Table2, (byte)(m_nPatternSize) );

    for( int i=m_nPatternSize-2; i>=0; --i )
    {
      // length of subpattern ending at i which matches the pattern suffix
      int nMatchedLen = 0;
      for( ; ; nMatchedLen++ )
      {
        if( nMatchedLen>i  ||  m_pPattern[i-nMatchedLen] != m_pPattern[m_nPatternSize-1-nMatchedLen] )
          break;
      }

      if( nMatchedLen>i )
      {
        // We had a match
        for( int k=nMatchedLen; k<m_Boyer_Moore_Table2.length; ++k )
        {
          byte shift = (byte)(m_nPatternSize - 1 - i);
          m_Boyer_Moore_Table2[ k ] = (byte)Math.min( m_Boyer_Moore_Table2[ k ], shift );
        }
      }
      else
        m_Boyer_Moore_Table2[ nMatchedLen ] = (byte)Math.min( m_Boyer_Moore_Table2[ nMatchedLen ], (byte)(m_nPatternSize - 1 - i) );
    }
  }


  private int findPatternInTheBuffer_Using_Boyer_Moore( byte [] pBuffer, int nOffset, int nEndOffset )
  {
    // Index where the pattern's last byte would sit, shifted back by the carried-over partial
    // match.
    int iBufferPtrOfTheCompletionCandidate = nOffset - m_nMatchCount + m_nPatternSize - 1/*hit the pattern end at*/;

    m_bBoyer_Moore_Found_Pattern = false;

    for(;;)
    {
      // Find the symbol right in the pattern end
      int nShift = m_Boyer_Moore_Table1[ pBuffer[iBufferPtrOfTheCompletionCandidate]-Byte.MIN_VALUE ];


      // A shift of 0 means the byte equals the pattern's last byte, so the candidate is verified
      // backwards.
      if( nShift==0 )
      {
        // last pattern symbol matched, check the rest of the candidate
        int nMatchedCharsCount = 1/*not 0 because we matched the character found already*/;


        while( nMatchedCharsCount < m_nPatternSize )
        {
          int iLookFor = iBufferPtrOfTheCompletionCandidate - nMatchedCharsCount; // relative to the input stream
          // Positions before nOffset are the held-back partial match and are compared against
          // m_pPattern.
          if( iLookFor<nOffset )
          {
            // the rest of the candidate is the pattern part matched in the previous buffer
            if( nMatchedCharsCount + m_nMatchCount == m_nPatternSize )
            {
              nMatchedCharsCount = m_nPatternSize;
              break;
            }

            iLookFor = m_nMatchCount + iLookFor - nOffset;
            if( m_pPattern[ m_nPatternSize-1 - nMatchedCharsCount ] == m_pPattern[ iLookFor ] )
              ++nMatchedCharsCount;
            else
            {
              int nAdditionalShift = m_Boyer_Moore_Table2[ nMatchedCharsCount ];
              nShift = nAdditionalShift;
              break;
            }
          }
          else
          {
            if( m_pPattern[ m_nPatternSize-1 - nMatchedCharsCount ] == pBuffer[ iLookFor ] )
              ++nMatchedCharsCount; // going backwards
            else
            {
              int nAdditionalShift = m_Boyer_Moore_Table2[ nMatchedCharsCount ];
              nShift = nAdditionalShift;
              break;
            }
          }
        }

        if( nMatchedCharsCount == m_nPatternSize )
        {
          m_bBoyer_Moore_Found_Pattern = true;
          break; // got it
        }
      }

      iBufferPtrOfTheCompletionCandidate += nShift;

      if( iBufferPtrOfTheCompletionCandidate>=nEndOffset )
      {
        break;
      }
    }



    // Start of the found pattern. When nothing was found, this is the position where the
    // byte-by-byte scan resumes.
    int iRet = iBufferPtrOfTheCompletionCandidate - m_nPatternSize + 1;



    m_nPartOfThePatternAlreadyCopied = 0;
    if( iRet>=nOffset )
    {
      m_nPartOfThePatternNeedToCopy = m_nMatchCount;
    }
    else
    {
      m_nPartOfThePatternNeedToCopy = m_nMatchCount+iRet - nOffset;
    }


    // Reset here; the caller's scan recomputes it.
    m_nMatchCount = 0;
    return iRet;
  }



  ///////////////////////////////////////// END BOYER MOORE BASED EXTENSION /////////////////////////////////



  // WE MUST COPY THE PART OF THE PATTERN if we detected no barrier when number of char found was too short
  private int copyPatternIfNeeded( byte[] pOutputBuffer, int offset, int nCount2Copy )
  {
    // Resumes across calls when the output buffer was too small for all held-back bytes.
    if( m_nPartOfThePatternAlreadyCopied<m_nPartOfThePatternNeedToCopy )
    {
      int nCount2CopyFromPattern = m_nPartOfThePatternNeedToCopy - m_nPartOfThePatternAlreadyCopied;
      int nCopiedFromPattern     = performCopy(m_pPattern, m_nPartOfThePatternAlreadyCopied, nCount2CopyFromPattern, pOutputBuffer, offset, nCount2Copy );
      m_nPartOfThePatternAlreadyCopied += nCopiedFromPattern;
      return nCopiedFromPattern;
    }

    return 0;
  }



  /**
   * Throws a RuntimeException if the assertion does not hold.
   * @param bAssertion The assertion to test.
   */
  private static void NQTEST( boolean bAssertion )
  {
    if( !bAssertion )
    {
      throw new RuntimeException( "Assertion failed. Possible logic error" );
    }
  }

}

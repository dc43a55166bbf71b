package com.valberio.chineseChess.utils;

/**
 * One search hash entry. The sizes in the field comments add up to 4+2+1+1+4 = 12 bytes.
 */
class HashItem
{
    // Zobrist校验锁, 4字节(Zobrist Lock)
    int zobristLock;

    // 搜索到的分值, 2字节(Score)
    short vl;

    // 搜索层数, 1字节(Depth)
    // depth意味着针对该Zobrist Key，本结点下方已经有depth层搜索过了，每向下搜索一层depth就要减1，一直到零为止。
    byte depth;

    // 分值的类型(下界Lower Bound, 上界Upper Bound, Exact Value), 1字节(Node Flags)
    byte flag;

    // 最佳走法, 占4个字节(Best Move)。有可能非零，也有可能为零
    int mv;

}

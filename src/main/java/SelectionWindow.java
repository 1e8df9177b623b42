/*
 * スクロールしていく選択ウィンドウ
 */
public class SelectionWindow
{

    /**
     * true marks a used slot; the cursor and origin only ever settle on free (false) entries.
     */
    public boolean[] slots;
    public int size;
    public int count;
    public int cursor;
    public int origin;
    public int anchor;
    public int window; // number of lines visible
    public int base;
    
    public SelectionWindow(int the_size, int the_base)
    {
        this.size = the_size;   // the number of the slots

        this.base = the_base;   // the start index of the slots
        this.origin = 0;    // 最後に選択されていたインデックス
        this.cursor = 0;    // メニューwindowの一番上にあたっている要素のインデックス
        this.window = size; // メニューwindowが表すインデックスの幅

        this.slots = new boolean[size];

        for(int i = 0; i < size; i++)
        {
            this.slots[i] = false;
        }
    }

    /**
     * Ids are offset by base, so with base 10, id 13 maps to slot 3; setOrigin uses the same
     * offset.
     */
    public final void setSlot(int id, boolean state)
    {
        this.slots[id - base] = state;
    }

    public final void setOrigin(int id)
    {
        this.origin = id - base;
    }

    //[0, index)に属するfalseの数を返す
    public int countFreeBefore(int index)
    {
        int free = 0;

        // index must lie in 0..size, since the loop stops only on equality.
        for(int i = 0; i != index; i++)
        {
            if(slots[i] == false) free++;
        }

        return free;
    }

    // freeIndex個目のfalseの直後のインデックスを返す
    public int indexOfFreeAfter(int freeIndex)
    {
        int count = 0;
        int index = 0;

        // Returns one past the freeIndex-th free slot: slots {T,F,T,F} with freeIndex 2 stop after
        // index 3 and return 4, and freeIndex 0 returns 0.
        for(; count != freeIndex; index++)
        {
            if(slots[index] == false) count++;
        }

        return index;
    }

    //[a, b]に属するfalseの数を返す
    public int countFreeInRange(int a, int b)
    {
        int free = 0;

        for(int i = a; i < (b + 1); i++)
        {
            if(slots[i] == false) free++;
        }

        return free;
    }

    //使用されているスロットの数を返す
    public int countUsed()
    {
        return size - countFreeInRange(0, size - 1);
    }

    public void resetCursor()
    {
        cursor = 0;

        // 空きスロットがあれば、最初の空きスロットまで進める
        if(countUsed() != size)
        {
            while(slots[cursor])
            {
                cursor++;
            }
        }
        origin = cursor;
    }

    public void moveCursor(boolean backward)
    {
        // With no free slot the wrapping search below would never end.
        if(countUsed() == size)
        {
            return;
        }

        int step = backward ? -1 : 1;

        do 
        {
            origin += step;
            if(origin >= size) origin = 0;
            if(origin < 0) origin = size - 1;
        } while(slots[origin]);

        // 表示範囲が全体より狭い場合、選択位置が見えるようにスクロールする
        if(window != size)
        {
            int  free = countFreeBefore(origin);              // origin element までの数
            int cfree = countFreeBefore(cursor);              // cursor element までの数

            // The top line's free rank must stay below origin's rank, leaving one free line above
            // the selection (0 at the very top).
            if(free - 1 < cfree) cfree = free == 0 ? 0 : free - 1;
            // If origin is too low, the top rank becomes free - window + 2, clamped so the window
            // stays within the free slots: window 4, free 6 and 7 free in all give 4, then 3.
            if(cfree + window < free + 2)
            {
                cfree = (free - window) + 2;

                if(cfree + window > countFreeInRange(0, size - 1))
                {
                        cfree = countFreeInRange(0, size - 1) - window;
                }
            }

            cursor = indexOfFreeAfter(cfree);
        }
    }

}

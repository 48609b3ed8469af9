package com.torrotix.commons.locking.basic;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Used internally to compare the time out date on acquire requests.
 * 
 * Compares lhs to rhs. The compare is based on the timeOutDate field.
 * If the timeOutDate is null, -1 is returned since null is less than not null.
 * Effectively requests that have time outs are greater than those without.
 * 
 * Returns:
 * <ul><li>Negative: if lhs's timeOutDate is less than rhs's</li>
 *     <li>0: if lhs's timeOutDate is equal to rhs</li>
 *     <li>Positive: if lhs's timeOutDate is greater than rhs</li>
 * </ul>
 */
public class QueuedAcquireRequestTimeOutComparator
implements Comparator<QueuedAcquireRequest>, Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * A request without a timeout sorts before every request with one; two without compare equal.
     * Dated requests sort by date, earliest first.
     */
    public int compare(QueuedAcquireRequest o1, QueuedAcquireRequest o2) {
        Date date1 = o1.getTimeOutDate();
        Date date2 = o2.getTimeOutDate();
        
        int result = 0;

        if (date1 != null && date2 != null) {
            result = date1.compareTo(date2);
        }
        else if (date1 == null && date2 == null) {
            result = 0;
        }
        else if (date1 == null) {
            result = -1;
        }
        else {
            result = 1;
        }
        
        return result;
    }
}

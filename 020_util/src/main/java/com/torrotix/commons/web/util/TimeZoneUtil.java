/*
 * Works out the browser's time zone from a cookie of three UTC offsets and caches the matching
 * TimeZone in the HTTP session. If nothing is found it falls back to the server's default zone.
 */
package com.torrotix.commons.web.util;

import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TimeZoneUtil {
    
    private static final String TIMEZONE_ATTRIBUTE_NAME = "TimezoneAttribute";
    
    /**
     * Gets the timezone of the browser from the request. Comes from finding
     * a cookie set by javascript. Once it retrieves the timezone, it is
     * stored and saved to the user's session.
     */
    public static TimeZone getClientTimeZone(HttpServletRequest request) {
        TimeZone result = null;
        
        HttpSession session = request.getSession();
        
        // A zone cached by an earlier request is the starting point. It is kept unless the
        // cookie's offsets disagree with it.
        if (session.getAttribute(TIMEZONE_ATTRIBUTE_NAME) != null) {
            result = (TimeZone) session.getAttribute(TIMEZONE_ATTRIBUTE_NAME);
        }
        
        Cookie[] cookies = request.getCookies();
        if(cookies != null)
        {
            for(Cookie cookie : cookies)
            {
                if(cookie.getName().equals("timezoneOffsets"))
                {
                    String offsetString = cookie.getValue();
                    try
                    {
                        // The cookie value is expected as three minute offsets joined by "_": now,
                        // January and June. For example, "60_60_120" becomes 3,600,000, 3,600,000
                        // and 7,200,000 ms, which must equal TimeZone.getOffset values. A
                        // non-numeric part or fewer than three parts lands in the catch and is
                        // ignored.
                        String[] split = offsetString.split("_");
                        int currentGmtOffset = Integer.parseInt(split[0]) * 60 * 1000;
                        int januaryGmtOffset = Integer.parseInt(split[1]) * 60 * 1000;
                        int juneGmtOffset = Integer.parseInt(split[2]) * 60 * 1000;
                        
                        long currentTime = System.currentTimeMillis();
                        
                        // The January and June instants share today's day and time in the current
                        // year, so they detect daylight saving from the winter and summer offsets.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MONTH, 0);
                        long januaryTime = calendar.getTimeInMillis();
                        calendar.set(Calendar.MONTH, 5);
                        long juneTime = calendar.getTimeInMillis();
                        
                        if (result == null || result.getOffset(currentTime) != currentGmtOffset
                                || result.getOffset(januaryTime) != januaryGmtOffset
                                || result.getOffset(juneTime) != juneGmtOffset) {
                            // Takes the first ID in getAvailableIDs order whose three offsets all
                            // match, and caches it. If none matches, the earlier cached zone, or
                            // null, stays.
                            String[] tzIds = TimeZone.getAvailableIDs();
                            
                            for(String tzId : tzIds)
                            {
                                TimeZone tz = TimeZone.getTimeZone(tzId);
                                if(tz.getOffset(currentTime) == currentGmtOffset
                                        && tz.getOffset(januaryTime) == januaryGmtOffset
                                        && tz.getOffset(juneTime) == juneGmtOffset)
                                {
                                    result = tz;
                                    session.setAttribute(TIMEZONE_ATTRIBUTE_NAME, tz);
                                    break;
                                }
                            }
                        }
                    }
                    catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
                    {
                        // malformed cookie value, ignore it
                    }
    
                }
            }
        }
        
        // otherwise use the time zone configured for the server's computer
        if (result == null) {
            result = TimeZone.getDefault();
        }
        
        return result;
    }
}

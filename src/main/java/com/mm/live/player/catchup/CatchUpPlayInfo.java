/*
 * Mutable data holder for one catch-up play: channel identity and name, current and next program
 * names, a begin and end time, a CPS content string, a run of further string settings and a user
 * type. Each member is a plain getter or setter over one private field, with no validation,
 * conversion or derived value, so later reads return exactly what a caller stored. Callers fill it
 * field by field and read it back, and nothing in the class enforces an order or requires any
 * field to be set.
 */
package com.mm.live.player.catchup;

public class CatchUpPlayInfo
{
    /**
     * This field and the m-prefixed fields below start unset, so their getters return null (or 0
     * for the numeric ones) until a setter runs.
     */
    private String iconUrl;
    private String mChannelId;
    private String mChannelKey;
    private int mChannelNum;
    private String mChannelName;
    private String mCurrentProgramName;
    private String mNextProgramName;
    /**
     * Begin and end are raw longs that start at 0, and neither setter compares them, so no
     * ordering between begin and end is enforced here.
     */
    private long mBeginTime;
    private long mEndTime;
    private String mCpsContent;
    /**
     * From here on the strings start as empty rather than null, so their getters return null only
     * after a setter has been given null, which is stored as-is.
     */
    private String aid = "";
    private String psn = "";
    private String cid = "";
    private String tracker = "";
    private String defaultPrt = "";
    private String epgId = "";
    /**
     * startTime and during are kept as strings, apart from the long begin and end times, and
     * nothing here converts between the two forms or keeps them in step.
     */
    private String startTime = "";
    private String during = "";
    private String soluba = "";
    private String soluty = "";
    private String protocol = "";
    private String drmLink = "";
    private String eproxy = "";
    private String token = "";
    private String asn = "";
    private String vid = "";
    private String chn = "";
    private String appVer = "";
    /**
     * Starts at 0, and setUserType accepts any int without a range check.
     */
    private int userType = 0;

    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * Stores the reference unchanged; like every setter here, it does no trimming or null check.
     */
    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getChannelId()
    {
        return mChannelId;
    }

    public void setChannelId(String channelId)
    {
        mChannelId = channelId;
    }

    public String getChannelKey()
    {
        return mChannelKey;
    }

    public void setChannelKey(String channelKey)
    {
        mChannelKey = channelKey;
    }

    public int getChannelNum()
    {
        return mChannelNum;
    }

    public void setChannelNum(int channelNum)
    {
        // Any int is kept, including 0 or negative values, and 0 is also what the getter returns
        // before any call.
        mChannelNum = channelNum;
    }

    public String getChannelName()
    {
        return mChannelName;
    }

    public void setChannelName(String channelName)
    {
        mChannelName = channelName;
    }

    public String getCurrentProgramName()
    {
        return mCurrentProgramName;
    }

    public void setCurrentProgramName(String currentProgramName)
    {
        mCurrentProgramName = currentProgramName;
    }

    public String getNextProgramName()
    {
        return mNextProgramName;
    }

    public void setNextProgramName(String nextProgramName)
    {
        mNextProgramName = nextProgramName;
    }

    public long getBeginTime()
    {
        return mBeginTime;
    }

    public void setBeginTime(long beginTime)
    {
        mBeginTime = beginTime;
    }

    public long getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(long endTime)
    {
        mEndTime = endTime;
    }

    public String getCpsContent()
    {
        return mCpsContent;
    }

    public void setCpsContent(String cpsContent)
    {
        // The content string is stored whole, and no parsing of it happens in this class.
        mCpsContent = cpsContent;
    }

    public String getAid()
    {
        return aid;
    }

    public void setAid(String aid)
    {
        this.aid = aid;
    }

    public String getPsn()
    {
        return psn;
    }

    public void setPsn(String psn)
    {
        this.psn = psn;
    }

    public String getCid()
    {
        return cid;
    }

    public void setCid(String cid)
    {
        this.cid = cid;
    }

    public String getTracker()
    {
        return tracker;
    }

    public void setTracker(String tracker)
    {
        this.tracker = tracker;
    }

    public String getDefaultPrt()
    {
        return defaultPrt;
    }

    public void setDefaultPrt(String defaultPrt)
    {
        this.defaultPrt = defaultPrt;
    }

    public String getEpgId()
    {
        return epgId;
    }

    public void setEpgId(String epgId)
    {
        this.epgId = epgId;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getDuring()
    {
        return during;
    }

    public void setDuring(String during)
    {
        this.during = during;
    }

    public String getSoluba()
    {
        return soluba;
    }

    public void setSoluba(String soluba)
    {
        this.soluba = soluba;
    }

    public String getSoluty()
    {
        return soluty;
    }

    public void setSoluty(String soluty)
    {
        this.soluty = soluty;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getDrmLink()
    {
        return drmLink;
    }

    public void setDrmLink(String drmLink)
    {
        this.drmLink = drmLink;
    }

    public String getEproxy()
    {
        return eproxy;
    }

    public void setEproxy(String eproxy)
    {
        this.eproxy = eproxy;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getAsn()
    {
        return asn;
    }

    public void setAsn(String asn)
    {
        this.asn = asn;
    }

    public String getVid()
    {
        return vid;
    }

    public void setVid(String vid)
    {
        this.vid = vid;
    }

    public String getChn()
    {
        return chn;
    }

    public void setChn(String chn)
    {
        this.chn = chn;
    }

    public String getAppVer()
    {
        return appVer;
    }

    public void setAppVer(String appVer)
    {
        this.appVer = appVer;
    }

    public int getUserType()
    {
        return userType;
    }

    public void setUserType(int userType)
    {
        this.userType = userType;
    }
}

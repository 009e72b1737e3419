/*
 * Lists the four analytics channels with each one's implementation class; DataStatisticMgr
 * instantiates every constant's class by reflection.
 */
package com.mivivan.sdk.datastatistic;

public enum EDataEventClazz {
    Facebook(FacebookEvent.class),
    Firebase(FirebaseEvent.class),
    Tiktok(TiktokEvent.class),
    Yxd(YxdEvent.class);

    final Class<? extends IDataStatistic> clazz;
    
    EDataEventClazz(Class<? extends IDataStatistic> clazz){
        this.clazz = clazz;
    }

    public Class<? extends IDataStatistic> getClazz() {
        return clazz;
    }
}

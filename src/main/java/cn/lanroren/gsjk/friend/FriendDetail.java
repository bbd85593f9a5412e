/*
 * Holds one friend's profile as plain fields with getters and setters and no logic of its own: id,
 * nickname, a relation code, gender, remark, two regions, the add time as text and a count.
 * Nothing is validated, so unset fields keep Java's defaults of null, 0 and false.
 */
package cn.lanroren.gsjk.friend;

/**
 * 好友实体对象
 */
public class FriendDetail {
    private String userId;
    private String nickname;
    /**
     * Stored as a bare int code; any value is accepted, with no range check here.
     */
    private int relation;
    private boolean male;
    private String remark;
    private String region1;
    private String region2;
    /**
     * Kept as text exactly as given, so no date parsing or formatting happens in this class.
     */
    private String addTime;
    private int count;

    public String getUserId() {
        return userId;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getRelation() {
        return relation;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setRegion1(String region1) {
        this.region1 = region1;
    }

    public String getRegion2() {
        return region2;
    }

    public void setRegion2(String region2) {
        this.region2 = region2;
    }

    public boolean isMale() {
        return male;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getAddTime() {
        return addTime;
    }
}

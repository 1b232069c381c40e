package flipboard.model;

/**
 * The user's counts that come with the user info ("userState").
 */
public class UserStatistics {
    public int magazineCount;
    public int likeCount;
    public int commentCount;
    public int followingCount;
    public int followerCount;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserStatistics)) {
            return false;
        }
        UserStatistics that = (UserStatistics) o;
        return magazineCount == that.magazineCount
                && likeCount == that.likeCount
                && commentCount == that.commentCount
                && followingCount == that.followingCount
                && followerCount == that.followerCount;
    }

    @Override
    public int hashCode() {
        int result = magazineCount;
        result = 31 * result + likeCount;
        result = 31 * result + commentCount;
        result = 31 * result + followingCount;
        result = 31 * result + followerCount;
        return result;
    }
}

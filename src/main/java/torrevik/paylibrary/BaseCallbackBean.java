/*
 * Payment result holding an integer status and a string flag. It is built only through the nested
 * Builder, and each builder() call copies the Builder's current values into a new bean.
 */
package torrevik.paylibrary;

public class BaseCallbackBean {


    private int mStatus;
    private String mFlag;

    /**
     * Any value the Builder never set keeps its Java default, so status is 0 and flag is null.
     */
    public BaseCallbackBean(Builder builder) {
        mStatus = builder.mStatus;
        mFlag = builder.mFlag;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getFlag() {
        return mFlag;
    }

    @Override
    public String toString() {
        return "BaseCallbackBean{" +
                "mStatus=" + mStatus +
                ", mFlag='" + mFlag + '\'' +
                '}';
    }

    public static class Builder {

        private int mStatus;
        private String mFlag;

        public Builder setStatus(int status) {
            mStatus = status;
            return this;
        }

        public Builder setFlag(String flag) {
            mFlag = flag;
            return this;
        }

        public BaseCallbackBean builder(){
            return new BaseCallbackBean(this);
        }
    }
}

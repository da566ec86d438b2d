package torvitix.transfer;

/**
 * One transfer event: an ACT_ code of ConnectionManager and its item, such as a file name.
 */
public class TransferParams {
    public int action;
    public Object item;

    public TransferParams(int action, Object item) {
        this.action=action;
        this.item=item;
    }
}

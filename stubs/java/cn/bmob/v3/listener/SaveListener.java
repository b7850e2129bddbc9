// Stand-in for the Bmob SDK: callback of a save; T is the new objectId's type.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}

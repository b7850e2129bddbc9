// Stand-in for the Bmob SDK: callback of a single-object query; T is the queried class.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}

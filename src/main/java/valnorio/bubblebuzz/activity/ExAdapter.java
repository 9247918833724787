/*
 * Binds a list of group maps and a nested list of child maps to the views of an expandable list,
 * in the manner of a simple key-to-view adapter. For each row, getGroupView or getChildView
 * inflates the layout or reuses the recycled one, caches the views it finds by id in a weak map
 * keyed by the row, and then hands the row to bindGroupView or bindChildView. Binding reads the
 * Utils.key.bubblebuzz setting: when it is true, text is white and images come from the data.
 * Otherwise, text is gray and fixed gray icons are picked by the simple name of the activity class
 * passed in.
 */
package valnorio.bubblebuzz.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import valnorio.bubblebuzz.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 可展开列表适配器
 * 
 */
public class ExAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * One map per group row; the key at index i of mFatherFrom supplies the value for the view
	 * whose id is at index i of mFatherTo.
	 */
	private List<? extends Map<String, ?>> mFather;
	/**
	 * mChild.get(g) holds the child maps of group g, so it needs an entry for every group position
	 * that gets expanded.
	 */
	private List<? extends List<? extends Map<String, ?>>> mChild;
	private String[] mFatherFrom;
	/**
	 * mChildFrom is read with the same index as mChildTo, so it must be at least as long as
	 * mChildTo.
	 */
	private String[] mChildFrom;
	private int[] mFatherTo;
	private int[] mChildTo;

	private int mFatherResource;
	private int mChildResource;

	private LayoutInflater mInflater;

	/**
	 * Only the simple names NotificationActivity and SettingsActivity select gray icon tables; any
	 * other class leaves gray-mode images unset.
	 */
	@SuppressWarnings("rawtypes")
	private Class mActivityClass;
	/**
	 * Maps each inflated row to its views, stored in the order of the id array, so a reused row is
	 * bound without new findViewById calls; weak keys let an entry go once its row view is no
	 * longer referenced.
	 */
	private WeakHashMap<View, View[]> mHoldGroup = new WeakHashMap<View, View[]>();
	private WeakHashMap<View, View[]> mHoldChild = new WeakHashMap<View, View[]>();

	/**
	 * 构造方法
	 * 
	 * @param _father
	 *            父节点列表
	 * @param _child
	 *            子节点列表
	 * @param _fatherFrom
	 *            父节点内容提供
	 * @param _childFrom
	 *            子节点内容提供
	 * @param _fatherTo
	 *            父节点内容绑定
	 * @param _childTo
	 *            子节点内容绑定
	 * @param _fatherResource
	 *            父节点视图资源
	 * @param _childResource
	 *            子节点视图资源
	 * @param _context
	 *            上下文对象
	 * @param _class
	 *            使用该适配器的界面类，用于选择图标
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public ExAdapter(List<? extends Map<String, ?>> _father,
			List<? extends List<? extends Map<String, ?>>> _child,
			String[] _fatherFrom, String[] _childFrom, int[] _fatherTo,
			int[] _childTo, int _fatherResource, int _childResource,
			Context _context,Class _class) {
		mFather = _father;
		mChild = _child;
		mFatherFrom = _fatherFrom;
		mChildFrom = _childFrom;
		mFatherTo = _fatherTo;
		mChildTo = _childTo;
		mFatherResource = _fatherResource;
		mChildResource = _childResource;

		mContext = _context;
		// The inflater is fetched once here and used for every row inflated later.
		mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivityClass=_class;
	}

	// 获取指定位置的子节点数据
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChild.get(groupPosition).get(childPosition);
	}

	// 获取指定位置子节点的ID
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the position, so a child id is unique only within its own group.
		return childPosition;
	}

	// 获取指定父节点和子节点位置的视图
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View _view;
		// A new row is inflated without attaching it to a parent, and its views are cached; a
		// reused row already has an entry in mHoldChild from when it was inflated.
		if (convertView == null) {
			_view = mInflater.inflate(mChildResource, null, false);
			// 持有者
			int[] _to = mChildTo;
			int _count = _to.length;
			View[] _holder = new View[_count];
			for (int i = 0; i < _count; ++i) {
				_holder[i] = _view.findViewById(_to[i]);
			}
			mHoldChild.put(_view, _holder);
		} else {
			_view = convertView;
		}
		// Binding runs for both new and reused rows, so a recycled row always shows the data of
		// its current position.
		bindChildView(childPosition, groupPosition, _view);
		return _view;

	}

	private void bindChildView(final int _childPosition, int _groupPosition,
			View _view) {
		Map<?, ?> _data = mChild.get(_groupPosition).get(_childPosition);
		// This lookup finds a holder only for rows inflated by getChildView, whose slots line up
		// with mChildTo.
		View[] _h = mHoldChild.get(_view);
		int _count = mChildTo.length;
		for (int i = 0; i < _count; ++i) {
			View v = _h[i];
			//主题背景
			if (v != null&&!_data.isEmpty()) {
				
			// The setting is read again for each view on each bind, with false passed as the
			// second argument to Utils.readSet.
			boolean _ifOn=(Boolean) Utils.readSet(Utils.key.bubblebuzz.toString(),
					new Boolean(false), mContext);
				if (_ifOn) {
					if (v instanceof TextView) {
						((TextView) v).setText(_data.get(mChildFrom[i])
								.toString());
						((TextView) v).setTextColor(Color.WHITE);// 文字颜色
					} else if (v instanceof ImageView
							&& _data.get(mChildFrom[i]) != null) {
						// In this mode the data value's string form is parsed as an int drawable
						// id.
						try {
							((ImageView) v).setImageResource(Integer
									.parseInt(_data.get(mChildFrom[i])
											.toString()));
						} catch (OutOfMemoryError e) {
							// If decoding the image runs out of memory, the error is printed and
							// the view keeps its previous image.
							e.printStackTrace();
						}
					}
				}
				//沉稳灰
				else {
					// In gray mode, text still comes from the data, but images ignore the data and
					// use the fixed tables below.
					if (v instanceof TextView) {
						((TextView) v).setText(_data.get(mChildFrom[i])
								.toString());
						((TextView) v).setTextColor(Color.GRAY);// 文字颜色
					} else if (v instanceof ImageView) {
						if(mActivityClass.getSimpleName().equals("NotificationActivity")){
							int[] CHILD_IMAGE_G = new int[] {//设置子选项
									//title   image
//									******通知******
//									超时
									R.drawable.icon_timeout_g,
//									闪烁间隔
									R.drawable.icon_bubbleinterval_g, 
//									屏幕亮度
									R.drawable.icon_brightness_g,
//									字体颜色
									R.drawable.icon_color_g,
//									******铃声******
//									铃声
									R.drawable.icon_ringtones_g, 
//									提示间隔
									R.drawable.icon_ringtoneinterval_g,
//									******震动******
//									震动间隔
									R.drawable.icon_vibrateinterval_g};
							// Each group's children start at an offset into the flat table. For
							// example, group 1 at child 1 gives index 5 and
							// icon_ringtoneinterval_g, and group 2 at child 0 gives index 6.
							if (_groupPosition == 0) {
								((ImageView) v)
										.setImageResource(CHILD_IMAGE_G[_childPosition]);
							} else if (_groupPosition == 1) {
								((ImageView) v)
										.setImageResource(CHILD_IMAGE_G[_childPosition
												+ 4]);
							} else if (_groupPosition == 2) {
								((ImageView) v)
										.setImageResource(CHILD_IMAGE_G[_childPosition
												+ 6]);
							}
						} else if(mActivityClass.getSimpleName().equals("SettingsActivity")){
							int[] CHILD_IMAGE_G = new int[] {//设置子选项
									//title   image
//									******设置******
//									电池电量
									R.drawable.icon_batterylevel_g,
//									自动启动
									R.drawable.icon_autoenable_g,
//									自动禁用
									R.drawable.icon_autodisable_g,
								};
							// Group 0 uses index child, and group 1 uses index child plus 1, so
							// group 1 at child 0 gives icon_autoenable_g. Other group positions
							// leave the image as it is.
							if (_groupPosition == 0) {
								((ImageView) v)
										.setImageResource(CHILD_IMAGE_G[_childPosition]);
							} else if (_groupPosition == 1) {
								((ImageView) v)
										.setImageResource(CHILD_IMAGE_G[_childPosition
												+ 1]);
							}
						}
					}

				}
			}
		}

	}

	// 获取指定位置父节点的视图
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View _view;
		if (convertView == null) {
			// This mirrors getChildView, except that the holder is filled with an index that runs
			// alongside the for-each over mFatherTo.
			_view = mInflater.inflate(mFatherResource, null, false);
			// 持有对象
			int[] _to = mFatherTo;
			int i = 0;
			View[] _v = new View[_to.length];
			for (int _i : _to) {
				_v[i++] = _view.findViewById(_i);
			}
			// 持有者 视图与持有对象一一对应
			mHoldGroup.put(_view, _v);
		} else {
			_view = convertView;
		}
		// view数据绑定
		bindGroupView(groupPosition, _view, isExpanded);
		return _view;
	}

	//核心：父节点数据绑定
	private void bindGroupView(int _position, View _view, boolean _isExpanded) {
		// ListView 上的data
		Map<?, ?> _data = mFather.get(_position);
		// A null group map leaves the row's views as they were.
		if (_data != null) {
			View[] _v = mHoldGroup.get(_view);// 持有的对象
			// view与数据对应
			int _count = mFatherTo.length;
			for (int i = 0; i < _count; ++i) {
				View v = _v[i];
				if (v != null) {
					//主题背景
					boolean _ifOn = (Boolean) Utils.readSet(
							Utils.key.bubblebuzz.toString(), new Boolean(false),
							mContext);
					// The setting is read once per non-null view, just as in bindChildView.
					if (_ifOn) {
						if (v instanceof TextView) {
							((TextView) v).setText(_data.get(mFatherFrom[i])
									.toString());
							((TextView) v).setTextColor(Color.WHITE);// 文字颜色
						}
						if (v instanceof ImageView) {
							((ImageView) v).setImageResource(Integer
									.parseInt(_data.get(mFatherFrom[i])
											.toString()));
							//图像修改
							if (v.getId() == R.id.notification_group_check) {
								boolean _check = (Boolean) Utils.readSet(
										Utils.key.notify_ex_.toString() + _position,
										new Boolean(true), mContext);
								if (_check) {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_on);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_off);
								}
							}

							if (v.getId() == R.id.settings_group_choose) {
								boolean _check = (Boolean) Utils.readSet(
										Utils.key.settings_ex_.toString() + _position,
										new Boolean(true), mContext);
								if (_check) {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_on);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_off);
								}
							}

						}
					//沉稳灰
					} else {
						// Gray mode keeps text from the data but does not use image values from
						// the data.
						if (v instanceof TextView) {
							((TextView) v).setText(_data.get(mFatherFrom[i])
									.toString());
							((TextView) v).setTextColor(Color.GRAY);// 文字颜色
						}
						if (v instanceof ImageView) {
							 if(mActivityClass.getSimpleName().equals("NotificationActivity")){
								 
									// Indexed by group position, so only positions 0 to 2 have an
									// icon here.
									int[] GROUP_IMAGE_G = new int[] {//设置父节点图标
											// 气泡 铃声 震动
											R.drawable.icon_bubble_g,
											R.drawable.icon_audio_g, 
											R.drawable.icon_vibrate_g };
									((ImageView) v)
											.setImageResource(GROUP_IMAGE_G[_position]);
									//图像修改
									if (v.getId() == R.id.notification_group_check) {
										boolean _check = (Boolean) Utils.readSet(
												Utils.key.notify_ex_.toString() + _position,
												new Boolean(true), mContext);
										if (_check) {
											((ImageView) v)
													.setImageResource(R.drawable.checkbox_on_g);
										} else {
											((ImageView) v)
													.setImageResource(R.drawable.checkbox_off_g);
										}
									}
									if (v.getId() == R.id.settings_group_choose) {
										boolean _check = (Boolean) Utils.readSet(
												Utils.key.settings_ex_.toString() + _position,
												new Boolean(true), mContext);
										if (_check) {
											((ImageView) v)
													.setImageResource(R.drawable.checkbox_on_g);
										} else {
											((ImageView) v)
													.setImageResource(R.drawable.checkbox_off_g);
										}
									}
							 } else if(mActivityClass.getSimpleName().equals("SettingsActivity")){
								 
								 int[] GROUP_IMAGE_G = new int[] {//设置父节点图标
										// 服务，启动，隐藏
										R.drawable.icon_battery_g,
										R.drawable.icon_enable_g, 
										R.drawable.icon_icon_g };
								 ((ImageView) v)
								 .setImageResource(GROUP_IMAGE_G[_position]);
								//图像修改
								if (v.getId() == R.id.notification_group_check) {
									boolean _check = (Boolean) Utils.readSet(
											Utils.key.notify_ex_.toString() + _position,
											new Boolean(true), mContext);
									if (_check) {
										((ImageView) v)
										.setImageResource(R.drawable.checkbox_on_g);
									} else {
										((ImageView) v)
										.setImageResource(R.drawable.checkbox_off_g);
									}
								}
								if (v.getId() == R.id.settings_group_choose) {
									boolean _check = (Boolean) Utils.readSet(
											Utils.key.settings_ex_.toString() + _position,
											new Boolean(true), mContext);
									if (_check) {
										((ImageView) v)
										.setImageResource(R.drawable.checkbox_on_g);
									} else {
										((ImageView) v)
										.setImageResource(R.drawable.checkbox_off_g);
									}
								}
							 }
							//图像修改
							if (v.getId() == R.id.notification_group_check) {
								boolean _check = (Boolean) Utils.readSet(
										Utils.key.notify_ex_.toString() + _position,
										new Boolean(true), mContext);
								if (_check) {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_on_g);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_off_g);
								}
							}
							if (v.getId() == R.id.settings_group_choose) {
								boolean _check = (Boolean) Utils.readSet(
										Utils.key.settings_ex_.toString() + _position,
										new Boolean(true), mContext);
								if (_check) {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_on_g);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.checkbox_off_g);
								}
							}
						}

					}

				}
			}

		}

	}

	// 获取指定父节点的子节点的个数
	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes from the size of mChild at the group position.
		return mChild.get(groupPosition).size();
	}

	// 获取指定索引位置的父节点数据
	@Override
	public Object getGroup(int groupPosition) {
		return mFather.get(groupPosition);
	}

	// 获取父节点的数量
	@Override
	public int getGroupCount() {
		return mFather.size();
	}

	// 获取指定位置的父节点ID
	@Override
	public long getGroupId(int groupPosition) {
		// Like children, a group's id is its position.
		return groupPosition;
	}

	// 父节点与子节点ID是否稳定
	@Override
	public boolean hasStableIds() {
		// This is declared true although ids are positions, so an id names a position and not a
		// particular item.
		return true;
	}

	// 指定子节点位置的子视图是否可选中
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

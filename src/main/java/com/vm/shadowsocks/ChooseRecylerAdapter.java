/*
 * Supplies the server-location list: six rows, each pairing a flag drawable and a country name
 * taken from the same index, with a check mark on the row whose index equals MySSProfile.choose.
 * Every row view shares this adapter as its click listener, and binding stores the row's position
 * as the view's tag. onClick reads the tag back and passes it to the registered
 * MyItemClickListener. The two arrays must keep the same length and order as
 * MySSProfile.Domain_list, because one index selects the icon, the name and the domain.
 */
package com.vm.shadowsocks;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public  class ChooseRecylerAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Public so MyMainActivity can show the chosen server's flag on its menu item by indexing with
     * MySSProfile.choose.
     */
    public static int[] drawables={R.drawable.us,R.drawable.uk,R.drawable.ger,R.drawable.nl,R.drawable.fr,R.drawable.jp};
    private String[] contry_list=new String[]{"United States","United Kingdom","Germany","Netherlands","France","Japan"};
    private MyItemClickListener myItemClickListener=null;
    private Context mContext;
    public ChooseRecylerAdapter(Context context){
        mContext=context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the row layout's root are not applied.
        View  view=LayoutInflater.from(mContext).inflate(R.layout.activity_server__item,null);
        view.setOnClickListener(this);
        return new VpnItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VpnItemHolder vpnItemHolder=(VpnItemHolder)holder;
        vpnItemHolder.vpnIcon.setImageResource(drawables[position]);
        vpnItemHolder.vpnName.setText(contry_list[position]);
        // The tag is set again on every bind because recycled views move between positions, and
        // onClick relies on it being current.
        vpnItemHolder.itemView.setTag(position);
        if(position== MySSProfile.choose){
            vpnItemHolder.vpnState.setImageResource(R.drawable.corrent);
        }else{
            // Resource id 0 clears the image, so a recycled row that once showed the check mark
            // does not keep it.
            vpnItemHolder.vpnState.setImageResource(0);
        }
    }
    public void setOnItemClickListener(MyItemClickListener listener){
            this.myItemClickListener=listener;
    }
    @Override
    public int getItemCount() {
        return contry_list.length;
    }

    @Override
    public void onClick(View view) {
        // setOnItemClickListener must have been called before any row is tapped, because the
        // listener field starts out null.
        myItemClickListener.onItemClick(view,(Integer)view.getTag());
    }

    public  class VpnItemHolder extends RecyclerView.ViewHolder{
        private ImageView vpnIcon;
        private TextView vpnName;
        private ImageView vpnState;
        public VpnItemHolder(View itemView) {
            super(itemView);
            vpnIcon=itemView.findViewById(R.id.vpn_item_icon);
            vpnName=itemView.findViewById(R.id.vpn_item_name);
            vpnState=itemView.findViewById(R.id.vpn_item_state);
        }
    }
    public interface MyItemClickListener{
        public void onItemClick(View view,int postion);
    }
}

/*
 * Shows place names either as search results or as recent places, picking a location or clock icon
 * by typeOfData. Tapping a row first records the place in a JSON list kept in the private
 * recent_places preferences, then reports the tapped position to the PlaceSelectedCallable if one
 * is set. The setters only swap fields and do not notify the RecyclerView, so callers must refresh
 * it themselves.
 */
package com.brivora.shoto.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.callback.PlaceSelectedCallable;
import com.brivora.shoto.models.PlaceLocation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPlacesAdapter extends RecyclerView.Adapter<RecyclerViewPlacesAdapter.DataViewHolder>{

    /**
     * Values for typeOfData; any value other than SEARCHED_PLACES_DATA is drawn with the clock
     * icon.
     */
    public static final int SEARCHED_PLACES_DATA=0,RECENT_PLACES_DATA=1;

    private Context context;

    private ArrayList<PlaceLocation> placesArrayList;

    private int typeOfData;

    private final SharedPreferences sharedPreferences;

    private PlaceSelectedCallable placeSelectedCallable;

    public RecyclerViewPlacesAdapter(Context context, ArrayList<PlaceLocation> placesArrayList, int typeOfData){

        this.context = context;
        // This preference file is read and rewritten on each row tap by updateRecentPlacesList.
        this.sharedPreferences = context.getSharedPreferences("recent_places",Context.MODE_PRIVATE);
        this.placesArrayList = placesArrayList;
        this.typeOfData = typeOfData;
    }

    public void setPlaceSelectedCallable(PlaceSelectedCallable placeSelectedCallable) {
        this.placeSelectedCallable = placeSelectedCallable;
    }

    public int getTypeOfData() {
        return typeOfData;
    }

    public void setTypeOfData(int typeOfData) {
        this.typeOfData = typeOfData;
    }

    public ArrayList<PlaceLocation> getPlacesArrayList() {
        return placesArrayList;
    }

    public void setPlacesArrayList(ArrayList<PlaceLocation> placesArrayList) {
        this.placesArrayList = placesArrayList;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, so layout_ attributes on the row's root are not applied
        // against the RecyclerView.
        View view =  LayoutInflater.from(context)
                .inflate(R.layout.inflate_places_data,null);

        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DataViewHolder holder, int position) {

         if (typeOfData==SEARCHED_PLACES_DATA){
             holder.imgTypePlace.setImageResource(R.drawable.ic_location_gray_icon);
         }else {
             holder.imgTypePlace.setImageResource(R.drawable.ic_clock_gray_icon);
         }

         holder.txtPlaceName.setText(placesArrayList.get(position).getPlaceName());
    }

    @Override
    public int getItemCount() {
        return placesArrayList.size();
    }

    public class  DataViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout linRecentSearchPlaces;
        private ImageView imgTypePlace;
        private TextView txtPlaceName;

        public DataViewHolder(View itemView) {
            super(itemView);

            linRecentSearchPlaces = (LinearLayout)itemView.findViewById(R.id.linRecentSearchPlaces);
            imgTypePlace=  (ImageView) itemView.findViewById(R.id.imgTypePlace);
            txtPlaceName = (TextView) itemView.findViewById(R.id.txtPlaceName);

          // The listener is set once per holder and reads getAdapterPosition at tap time, so it
          // follows the row's current position after rebinding.
          itemView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  // The recent list is saved before the callback runs, so anything the callback
                  // reads from the preferences already includes the tapped place.
                  updateRecentPlacesList();

                  if (placeSelectedCallable != null){
                      placeSelectedCallable.onPlaceSelected(getAdapterPosition());
                  }

              }
          });

        }

        private void updateRecentPlacesList() {

            Gson gson=new Gson();
            // A missing key yields an empty string, which Gson parses to null; the null check
            // below turns that into an empty list.
            String placesDataString = sharedPreferences.getString("recent_places_data", "");
            ArrayList<PlaceLocation> recentPlacesArray=new ArrayList<>();

            Type recentPlacesType=new TypeToken<List<PlaceLocation>>(){}.getType();

            recentPlacesArray = new Gson().fromJson(placesDataString, recentPlacesType);

            if (recentPlacesArray==null){
                recentPlacesArray=new ArrayList<>();
            }

            boolean isPlaceFound=false;

            // Places match by placeId, so a known place is not added twice: stored [X, Y] plus a
            // tap on Z gives [X, Y, Z], while a tap on Y keeps [X, Y].
            for (int i=0;i<recentPlacesArray.size();i++){
                if (recentPlacesArray.get(i).getPlaceId().equals(placesArrayList.get(getAdapterPosition()).getPlaceId())){
                    isPlaceFound=true;
                    break;
                }
            }

            if (!isPlaceFound){
               recentPlacesArray.add(placesArrayList.get(getAdapterPosition()));
            }

            // commit writes synchronously on the calling thread, so the list is stored before the
            // tap handler goes on to the callback.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("recent_places_data",gson.toJson(recentPlacesArray));
            editor.commit();
        }
    }
}

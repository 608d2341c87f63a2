/*
 * Shows the videos screen: it inflates its layout, registers three views as buttons, and turns a
 * click on each into the event configured for it. onClick builds an Event from the stored
 * definition named after the view id, such as "botonpaginaweb1.onclick", together with the current
 * activity, and runs it. Property reads and writes, back presses and permission results are all
 * passed on to BaseFragment.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorio.baseproject.app.Event;
import com.nicogamer.apliarte.CustomApplication;
import com.nicogamer.apliarte.R;

public class VideosFragment extends BaseFragment {

View element;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_videos,container,false);
        v = rootView;
        // These three registrations match the three ids handled in onClick; a new button needs
        // both an entry here and a case there.
        setAsButton(
                rootView.findViewById(R.id.botonpaginaweb2)
        );        setAsButton(
                rootView.findViewById(R.id.botonpaginaweb1)
        );        setAsButton(
                rootView.findViewById(R.id.botonvistavideos1)
        );
        loadFromSource();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.botonpaginaweb1:
                // The event key is the view id name plus ".onclick"; Event.getEvent looks up that
                // definition with the view's context, and the new Event runs against the activity
                // currently held by CustomApplication.
                new Event(
                        Event.getEvent("botonpaginaweb1.onclick",view.getContext()),
                        CustomApplication.instance.currentActivity,
                        view.getContext()
                ).execute(null);
                break;
            case R.id.botonpaginaweb2:
                new Event(
                        Event.getEvent("botonpaginaweb2.onclick",view.getContext()),
                        CustomApplication.instance.currentActivity,
                        view.getContext()
                ).execute(null);
                break;
            case R.id.botonvistavideos1:
                new Event(
                        Event.getEvent("botonvistavideos1.onclick",view.getContext()),
                        CustomApplication.instance.currentActivity,
                        view.getContext()
                ).execute(null);
                break;
        default:
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void refresh(String params) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    private void loadFromSource() {
    }

    @Override
    public Object getElementProperty(String property) {
        if(property == null){
            return null;
        }
        // The @element. prefix is stripped before matching; this fragment has no cases of its own,
        // so every property reaches BaseFragment in stripped form.
        property = property.replace("@element.","");
        switch (property) {
            default:
                return super.getElementProperty(property);
        }
    }

    @Override
    public void setElementProperty(String component, String value) {
        switch (component) {
            default:
                super.setElementProperty(component, value);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}

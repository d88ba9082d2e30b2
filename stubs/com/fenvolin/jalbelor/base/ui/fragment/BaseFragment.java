// Stand-in for the host's base fragment: a plain fragment with a logger.
package com.fenvolin.jalbelor.base.ui.fragment;

import androidx.fragment.app.Fragment;

import com.fenvolin.jalbelor.base.util.Logger;

public class BaseFragment extends Fragment {
    protected final Logger logger = new Logger(this);
}
